<html><body><p>Welcome: ${sss}</p></body></html>
