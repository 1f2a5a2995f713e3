<chart caption="Patients by sex"><#list sets![] as r><set label="${r.d1?xml}" value="${r.d2?xml}"/></#list></chart>
