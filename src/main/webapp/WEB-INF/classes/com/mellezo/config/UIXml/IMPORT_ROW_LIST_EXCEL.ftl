code,name,amount
<#list sets![] as r>
${r.d1},${r.d2},${r.d3}
</#list>
