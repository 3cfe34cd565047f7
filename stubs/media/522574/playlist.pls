[playlist]
File1=http://localhost:8765/522574/track3.mp3
Title1=Study in A, Higher
File2=http://localhost:8765/522574/track4.mp3
Title2=Study in C Sharp
NumberOfEntries=2
Version=2
