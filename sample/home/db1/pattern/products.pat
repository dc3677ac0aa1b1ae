<?xml version="1.0" encoding="UTF-8"?>
<pattern-list lang="en">
 <mi category=".product.food" value="${A.lex} ${F.lex}">
  <w id="A" pos="noun"/>
  <w id="F" category=".product.food"/>
 </mi>
</pattern-list>
