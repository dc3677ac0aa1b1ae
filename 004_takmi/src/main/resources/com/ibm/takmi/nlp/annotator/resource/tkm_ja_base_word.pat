<?xml version="1.0" encoding="UTF-8"?>
<pattern-list lang="ja">
 <mi category=".noun" value="${N.lex}"><w id="N" pos="noun"/></mi>
 <mi category=".verb" value="${V.lex}"><w id="V" pos="verb" ftrs="!auxiliary"/></mi>
 <mi category=".adjective" value="${A.lex}"><w id="A" pos="adjective"/></mi>
</pattern-list>
