H
3/1d.m,/t.png
02,2
I
