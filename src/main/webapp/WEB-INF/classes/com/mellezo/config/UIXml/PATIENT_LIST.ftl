<APP><ERR DSC='${dsc?xml}' NUM='${code}'></ERR><#list sets![] as r><DS ID='${r.d1?xml}' NAME='${r.d2?xml}' SEX='${r.d3?xml}' MOBILE='${r.d4?xml}' DATE='${r.d5?xml}'/></#list></APP>
