[playlist]
File1=http://localhost:8765/523533/track3.mp3
Title1=High Bell
File2=http://localhost:8765/523533/track4.mp3
Title2=Hand Bell
NumberOfEntries=2
Version=2
