<APP><ERR DSC='${dsc!""}' NUM='${code}'></ERR></APP>
