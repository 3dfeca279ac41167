Stack the falling stones in two columns and clear them away. 
 
 CONTROLS 
 Up and down, or 2 and 8, move the holder with the next two stones along the columns. Left and right, or 4 and 6, swap the two stones. 1, 3, 7 and 9 move and swap at once. 5 or fire drops the stones into the two columns at the row of the holder. Either soft key pauses the game. 
 
 RULES 
 Three stones alike in a column clear. The wildcard stone counts as any colour. The bomb clears the two rows on either side of where it lands. Longer runs and combos, clears that follow one another, multiply the points. Each level has a number of cells to clear; when none are left the next level starts. If nothing is dropped before the timer bar runs out, the stones drop by themselves. A full column costs a life, and the level starts again. You have three lives; when the last one is lost the game is over.