{"code":"${code}","file":"tempfile/download/${filename}"}
