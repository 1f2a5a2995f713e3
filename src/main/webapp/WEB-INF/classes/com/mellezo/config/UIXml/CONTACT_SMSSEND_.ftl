{"code":"${code}","dsc":"${dsc?json_string}"}
