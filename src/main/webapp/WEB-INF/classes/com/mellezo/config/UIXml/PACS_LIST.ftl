<APP><ERR DSC='${dsc?xml}' NUM='${code}'></ERR><#list sets![] as r><DS DATA1='${r.d1?xml}' DATA2='${r.d2?xml}'/></#list></APP>
