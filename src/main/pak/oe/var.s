7visit,0
7boss,0
;
