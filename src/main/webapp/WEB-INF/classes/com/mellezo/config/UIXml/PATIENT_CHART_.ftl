{"code":"${code}","chart":"${chartpath}"}
