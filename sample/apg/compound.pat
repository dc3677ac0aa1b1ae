<?xml version="1.0" encoding="UTF-8"?>
<pattern-list lang="en">
 <mi category=".compound" value="${A.lex} ${B.lex}">
  <w id="A" pos="noun"/>
  <w id="B" pos="noun"/>
 </mi>
</pattern-list>
