/*
 * Holds public static final string constants, each a fixed key name such as "condition" or
 * "mainTableName", with no behaviour.
 */
package com.mellezo.ts.contexts;

public class Parameters {
	public static final String KEY_NAME = "key_name";
	public static final String ORAGANCODE = "organcode";

	public static final String MAIN_TABLE_NAME = "mainTableName";

	public static final String ORAGANAME = "organname";

	public static final String CONDITION = "condition";

	public static final String EMPIID_FROM = "empiidfrom";

}
