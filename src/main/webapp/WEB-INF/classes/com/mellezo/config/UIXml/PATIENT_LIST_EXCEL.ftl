id,name,sex,mobile,visit_date
<#list sets![] as r>
${r.d1},${r.d2},${r.d3},${r.d4},${r.d5}
</#list>
