<?xml version="1.0" encoding="UTF-8"?>
<pattern-list lang="en">
 <mi category=".noun" value="${N1.lex} ${N2.lex}"><w id="N1" pos="noun"/><w id="N2" pos="noun"/></mi>
</pattern-list>
