/*
 * SQL row changes of an MQ message body: insert, update and delete statements, one a line or
 * separated by ';'. Keywords in any case; the last name of a qualified table counts.
 */
grammar SqlChange;

changes : (statement | ';')* EOF ;

statement
	: INSERT INTO table '(' NAME (',' NAME)* ')' VALUES '(' value (',' value)* ')'	# insert
	| UPDATE table SET assigns WHERE conds	# update
	| DELETE FROM table WHERE conds	# delete
	;

table : NAME ('.'+ NAME)* ;
assigns : pair (',' pair)* ;
conds : pair (AND pair)* ;
pair : NAME '=' value ;
value : NUMBER | STRING | NULL ;

INSERT : [iI][nN][sS][eE][rR][tT] ;
INTO : [iI][nN][tT][oO] ;
VALUES : [vV][aA][lL][uU][eE][sS] ;
UPDATE : [uU][pP][dD][aA][tT][eE] ;
SET : [sS][eE][tT] ;
DELETE : [dD][eE][lL][eE][tT][eE] ;
FROM : [fF][rR][oO][mM] ;
WHERE : [wW][hH][eE][rR][eE] ;
AND : [aA][nN][dD] ;
NULL : [nN][uU][lL][lL] ;
NAME : [a-zA-Z_][a-zA-Z_0-9]* ;
NUMBER : '-'? [0-9]+ ('.' [0-9]+)? ;
STRING : '\'' (~'\'' | '\'\'')* '\'' ;
WS : [ \t\r\n]+ -> skip ;
