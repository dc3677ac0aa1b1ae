<?xml version="1.0" encoding="UTF-8"?>
<pattern-list lang="en">
 <!-- linear: an adjective followed by a noun, e.g. "red soap" -->
 <mi category=".noun" value="${A.lex} ${N.lex}"><w id="A" pos="adjective"/><w id="N" pos="noun"/></mi>
 <!-- /re/: a noun whose lex ends in "soap" -->
 <mi category=".product.soap" value="${N.lex}"><w id="N" pos="noun" lex="/soap$/"/></mi>
 <!-- !: any verb but "be" -->
 <mi category=".verb" value="${V.lex}"><w id="V" pos="verb" lex="!be"/></mi>
 <!-- tree: a verb with a subject among its modifiers -->
 <mi category=".verb" value="${S.lex} ${V.lex}"><w id="V" pos="verb"><w id="S" rel="subj"/></w></mi>
</pattern-list>
