<?xml version="1.0" encoding="UTF-8"?>
<pattern-list lang="en">
 <mi category=".opinion${N.category}" value="${A.lex} ${N.lex}">
  <w id="A" pos="adjective"/>
  <w id="N" category=".product"/>
 </mi>
</pattern-list>
