[playlist]
File1=http://localhost:8765/522557/track3.mp3
Title1=Sunrise
File2=http://localhost:8765/522557/track4.mp3
Title2=Daybreak
NumberOfEntries=2
Version=2
