/* Plain stand-in of the cvlibbase engine library, not the real one: the Java code loads it but calls
 * none of its functions, so it builds empty. */
