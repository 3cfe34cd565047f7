[playlist]
File1=http://localhost:8765/523541/track3.mp3
Title1=Stream
File2=http://localhost:8765/523541/track4.mp3
Title2=Leaves
NumberOfEntries=2
Version=2
