M/ma.pak
6/1a.s
