package ValviTec;

import java.util.Enumeration;

/**
 * Delimit strings into Tokens.
 *
 */

class DelimitedTokenizer implements Enumeration
{
  
  
  // Current scan position
  private int currentPosition;

  // Position computed by hasMoreTokens(), or -1
  private int newPosition;

  // Maximum position we may scan up to
  private int maxPosition;

  // Input string we're tokenizing
  private String input;

  // Delimiter string
  private String delimiters;

  // When set, delimiters are not skipped and a single delimiter
  // is returned as a token
  private boolean surrogatePending;

  // Whether the delimiters changed since newPosition was computed
  private boolean delimsChanged;  

  // Whether runs of delimiters are skipped between tokens; when false,
  // every delimiter ends a token
  private boolean returnDelims = true;

  // Largest delimiter character
  private char maxDelimChar;
  
  
  
  
  public void setReturnDelims(boolean param)
  {	  
	  returnDelims = param;
  }
  
  

  /**
   * Starts with empty input and the default whitespace delimiters.
   */
  DelimitedTokenizer()
  {
	  reset();
  }
  
  public void reset()
  {

    input = "";
    currentPosition = 0;
    newPosition = -1;    
    delimsChanged = false;    
    maxPosition = 0;
    delimiters = " \t\n\r\f";    
    surrogatePending = false;   
    // reset() turns returnDelims back on, but setInput() does not touch it, so call
    // setReturnDelims after reset().
    returnDelims = true;      
  }
  
  
  

  /**
   * str must not be null. A null delim makes the whole input one token, because maxDelimChar
   * becomes 0 and the delimiters become "".
   */
  public void setInput(String str, String delim)
  {
    // Re-start using the new input
    currentPosition = 0;
    newPosition = -1;
    delimsChanged = false;
    input = str;
    maxPosition = input.length();
    delimiters = delim;
    surrogatePending = false;
    
    computeMaxDelimChar();
   
  }
  
  
  /**
   * Characters above the largest delimiter skip the indexOf search. With " ,", the maximum is ','
   * (0x2C), so letters are never looked up.
   */
  private void computeMaxDelimChar() {
      if( delimiters == null) {
         maxDelimChar = 0;
         return;
      }

      char m = 0;
      for( int i = 0; i < delimiters.length(); i++) {
          char c = delimiters.charAt(i);
          if( m < c){
              m = c;
          }
      }
      maxDelimChar = m;
  }
  
  
  

  // Skips delimiters from the given position and returns the new position.
  private int skipDelimiters(int startPos)
  {
    int position = startPos;
    
    if( delimiters == null){
      delimiters = "";
    } 

    // With returnDelims off, nothing is skipped, so each delimiter ends exactly one token.
    if(!returnDelims){
    	return position;
    }
 
    while (!surrogatePending && position < maxPosition)
      {
	char c = input.charAt(position);
    	if ((c > maxDelimChar) || (delimiters.indexOf(c) < 0))
    		break; 
    	position++;
      }
    return position;
  }

 
  private int scanToken(int startPos)
  {
    int position = startPos;
    while (position < maxPosition)
    {
      char c = input.charAt(position);
      if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0))
        break;
      position++;
    }

    if (surrogatePending && startPos == position)
    {
      // Return a single delimiter as a token.

      char c = input.charAt(position);
      if ((c <= maxDelimChar) && (delimiters.indexOf(c) >= 0))
         position++;

    }
    
    return position;
  }
  

  public boolean hasMoreTokens()
  {
    // Temporarily store this position and use it in the following
    // nextToken() method only if the delimiters haven't been changed in
    // that nextToken() invocation.
    
	newPosition = skipDelimiters(currentPosition);
    // The position found here is cached and reused by the next nextToken().
    return (newPosition < maxPosition);
  }

  
  public String nextToken()
  {
    /*
     * If the next position was already computed in hasMoreTokens() and
     * the delimiters have not changed since, use the computed value.
     */

    currentPosition = (newPosition >= 0 && !delimsChanged) ?
      newPosition : skipDelimiters(currentPosition);

    // Reset these anyway
    delimsChanged = false;
    newPosition = -1;

    // Past the end it returns "" rather than throwing.
    if (currentPosition >= maxPosition)
      return "";

    int start = currentPosition;
    currentPosition = scanToken(currentPosition);

    // Steps over the single delimiter and leaves it out of the token. "a,,b" with "," gives "a",
    // "", "b", and a trailing delimiter gives no extra empty token. With returnDelims on, the same
    // input gives "a", "b".
    if(!returnDelims){
    	currentPosition++;
    	return input.substring(start, currentPosition-1);
    }
        
  	return input.substring(start, currentPosition);
  }

  
  public boolean hasMoreElements()
  {
    return hasMoreTokens();
  }

  public Object nextElement()
  {
    return nextToken();
  }

  
}
