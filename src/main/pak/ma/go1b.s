M/fb.pak
6/1b.s
