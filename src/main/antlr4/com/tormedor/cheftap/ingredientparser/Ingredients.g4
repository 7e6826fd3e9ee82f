/*
 * One ingredient line, as in "1 1/2 cups flour, sifted", "2 (14 oz) cans tomatoes", "3-4 large
 * eggs" or "salt and pepper to taste". The rules are the ones IngredientsListener walks; a rule
 * added here needs its enter/exit pair there. Only the labelled alternatives of number
 * (WrittenDigits, ...) have callbacks, not number itself. Numbers are single tokens ("1 1/2",
 * "one and a half"), so getText() of a count is the whole number. The start rule has no EOF,
 * because the listeners copy every terminal into their output.
 */
grammar Ingredients;

options { caseInsensitive = true; }

ingredient
    : ingredient_no_count
    | ingredient_count_first
    | ingredient_count_last
    | ingredient_no_count_no_amount
    ;

// "1 1/2 cups flour, sifted": an amount, and no count of items
ingredient_no_count
    : amount container? ingredient_description
    ;

// "2 (14 oz) cans tomatoes", "1 8-ounce package cream cheese", "3-4 large eggs": a count of items
// first
ingredient_count_first
    : ( range | count ) ( parenthetical_amount | parenthetical_count | parenthetical_description | amount )? ( container | package_modifier )* ingredient_description
    ;

// "eggs, 3", "flour: 2 cups": the count or amount last
ingredient_count_last
    : ingredient_description ( amount | range | count ) ( container | parenthetical_description )?
    ;

// "salt and pepper to taste", "a pinch of salt"
ingredient_no_count_no_amount
    : ( measure | A? container )? package_modifier* ingredient_description
    ;

// "and 2 eggs", "or pepper"
subingredient
    : ( AND | OR | PLUS ) ( quantified_ingredient | description )
    ;

quantified_ingredient
    : ( amount | range | count ) ( parenthetical_amount | container | package_modifier )* description?
    ;

ingredient_description
    : ( description | preparation | cut | subingredient | fat_modifiers | parenthetical_amount | parenthetical_count | parenthetical_description | COMMA )+
    ;

// Besides words, a description takes the tokens no other part of a line would take here, so no
// text is left unparsed.
description
    : ( WORD | A | ADV | TO | IN | INTO | PACKAGE | DASH | COLON | OTHER | fat_modifiers | amount | count | package_modifier
      | FLUID | UNIT | RPAREN )+
    ;

parenthetical_description
    : LPAREN ~( LPAREN | RPAREN )* RPAREN
    ;

parenthetical_amount
    : LPAREN amount RPAREN
    ;

parenthetical_count
    : LPAREN ( range | count ) RPAREN
    ;

// "1 1/2 cups", "8-ounce", "half a cup", "a cup"
amount
    : ( ( range | count ) A? | A ) DASH? measure parenthetical_amount?
    ;

count
    : number
    ;

number
    : WRITTEN_DIGITS        # WrittenDigits
    | WHOLE_FRACTION        # WholeWithFraction
    | FRACTION              # Fraction
    | DECIMAL               # Decimal
    | WRITTEN_FRACTION      # WrittenFractions
    ;

measure
    : FLUID? UNIT
    ;

range
    : count ( DASH | TO | OR ) count
    ;

package_modifier
    : SIZE
    ;

package_type
    : PACKAGE
    ;

container
    : package_modifier* package_type
    ;

cut
    : CUT+
    ;

fat_modifiers
    : count PERCENT
    | FAT
    ;

// ", finely chopped", "cut into 1-inch pieces", "to taste", "for serving"
preparation
    : COMMA? ADV* PREP ( ( AND | OR | COMMA )? ADV* PREP )* ( ( IN | INTO ) ~( COMMA | LPAREN | RPAREN )* )?
    | COMMA? TO TASTE
    | COMMA? FOR ~( COMMA | LPAREN | RPAREN )*
    ;

// Numbers. Keywords come before WORD, so a word of the same length is the keyword.
WHOLE_FRACTION
    : DIGITS ( [ \t]+ | [ \t]* '-' [ \t]* | [ \t]+ 'and' [ \t]+ ) DIGITS [ \t]* SLASH [ \t]* DIGITS
    | DIGITS [ \t]* VULGAR
    ;
FRACTION : DIGITS [ \t]* SLASH [ \t]* DIGITS | VULGAR ;
DECIMAL : DIGITS ( '.' DIGITS? )? | '.' DIGITS ;
WRITTEN_FRACTION
    : ( ( WNUM | 'a' | 'an' ) [ \t-]+ )? WDEN
    | WNUM [ \t]+ 'and' [ \t]+ ( 'a' | 'an' | WNUM ) [ \t-]+ WDEN
    ;
// "1 dozen" is one number too, the digits times the magnitude, as WrittenNumber reads it
WRITTEN_DIGITS : WNUM ( [ \t-]+ WNUM )* | DIGITS [ \t]+ ( 'dozen' | 'hundred' | 'thousand' ) ;

FLUID : 'fl' '.'? | 'fluid' ;
UNIT
    : ( 'cup' | 'cups' | 'c' | 'teaspoon' | 'teaspoons' | 'tsp' | 'tsps' | 't' | 'tablespoon' | 'tablespoons'
      | 'tbsp' | 'tbsps' | 'tbs' | 'tbl' | 'tblsp' | 'tb' | 'oz' | 'ozs' | 'ounce' | 'ounces' | 'lb' | 'lbs'
      | 'pound' | 'pounds' | 'pint' | 'pints' | 'pt' | 'pts' | 'quart' | 'quarts' | 'qt' | 'qts' | 'gallon'
      | 'gallons' | 'gal' | 'gill' | 'gills' | 'jigger' | 'jiggers' | 'shot' | 'shots' | 'dessertspoon'
      | 'dessertspoons' | 'dsp' | 'g' | 'gram' | 'grams' | 'gramme' | 'grammes' | 'kg' | 'kilogram' | 'kilograms'
      | 'kilo' | 'kilos' | 'mg' | 'milligram' | 'milligrams' | 'ml' | 'milliliter' | 'milliliters' | 'millilitre'
      | 'millilitres' | 'l' | 'liter' | 'liters' | 'litre' | 'litres' | 'dl' | 'cl'
      ) '.'?
    ;
PACKAGE
    : 'can' | 'cans' | 'jar' | 'jars' | 'package' | 'packages' | 'pkg' | 'pkgs' | 'box' | 'boxes' | 'bag' | 'bags'
    | 'bottle' | 'bottles' | 'bunch' | 'bunches' | 'head' | 'heads' | 'clove' | 'cloves' | 'stalk' | 'stalks'
    | 'sprig' | 'sprigs' | 'slice' | 'slices' | 'stick' | 'sticks' | 'pinch' | 'pinches' | 'dash' | 'dashes'
    | 'carton' | 'cartons' | 'container' | 'containers' | 'envelope' | 'envelopes' | 'packet' | 'packets'
    | 'loaf' | 'loaves' | 'tub' | 'tubs' | 'bulb' | 'bulbs' | 'handful' | 'handfuls'
    ;
SIZE : 'small' | 'medium' | 'large' | 'big' | 'jumbo' | 'extra-large' | 'extra' [ \t]+ 'large' ;
FAT : 'low-fat' | 'lowfat' | 'fat-free' | 'nonfat' | 'non-fat' | 'reduced-fat' | 'skim' | 'part-skim' ;
CUT : 'boneless' | 'skinless' | 'bone-in' | 'skin-on' | 'lean' ;
PREP
    : 'chopped' | 'diced' | 'minced' | 'sliced' | 'cubed' | 'grated' | 'shredded' | 'crushed' | 'ground' | 'melted'
    | 'softened' | 'sifted' | 'beaten' | 'peeled' | 'seeded' | 'cored' | 'halved' | 'quartered' | 'trimmed'
    | 'rinsed' | 'drained' | 'divided' | 'packed' | 'cooked' | 'thawed' | 'toasted' | 'juiced' | 'zested'
    | 'mashed' | 'julienned' | 'optional' | 'cut' | 'torn' | 'washed' | 'squeezed'
    ;
ADV : 'finely' | 'coarsely' | 'thinly' | 'roughly' | 'freshly' | 'lightly' | 'firmly' | 'well' | 'loosely' | 'thickly' ;

AND : 'and' | '&' ;
OR : 'or' | 'and/or' ;
PLUS : 'plus' ;
TO : 'to' ;
TASTE : 'taste' ;
FOR : 'for' ;
IN : 'in' ;
INTO : 'into' ;
A : 'a' | 'an' ;

LPAREN : '(' | '[' ;
RPAREN : ')' | ']' ;
COMMA : ',' ;
COLON : ':' ;
PERCENT : '%' ;
DASH : '-' | '\u2013' | '\u2014' ;

WORD : [\p{L}] [\p{L}0-9'\u2019-]* ;

WS : [ \t\r\n\u00a0]+ -> skip ;
OTHER : . ;

fragment DIGITS : [0-9]+ ;
fragment SLASH : [/\u2044] ;
fragment VULGAR : [\u00bc-\u00be\u2150-\u215e] ;
fragment WNUM
    : 'one' | 'two' | 'three' | 'four' | 'five' | 'six' | 'seven' | 'eight' | 'nine' | 'ten' | 'eleven' | 'twelve'
    | 'thirteen' | 'fourteen' | 'fifteen' | 'sixteen' | 'seventeen' | 'eighteen' | 'nineteen' | 'twenty' | 'thirty'
    | 'forty' | 'fifty' | 'sixty' | 'seventy' | 'eighty' | 'ninety' | 'hundred' | 'thousand' | 'dozen'
    ;
fragment WDEN
    : 'half' | 'halves' | 'third' | 'thirds' | 'fourth' | 'fourths' | 'fifth' | 'fifths' | 'sixth' | 'sixths'
    | 'seventh' | 'sevenths' | 'eighth' | 'eighths' | 'ninth' | 'ninths' | 'tenth' | 'tenths' | 'twelfth'
    | 'twelfths' | 'sixteenth' | 'sixteenths'
    ;
