/*
 * Runs a chain of ValueFormatter2 objects: the first builds a string from an item or a raw value
 * depending on mode, and each later one reformats the previous result through formatChain; with no
 * formatters the result is the empty string.
 */
package ValviTec;

import java.util.Vector;

class ColumnFormatter {

  final static int MODE_ITEM = 0;
  final static int MODE_VALUE = 1;

  int mode = MODE_ITEM;
  Expression formatArg,itemRef;
  Vector formatters = new Vector();

  public String format(FormatContext formatContext,SourceLocation sourceLocation) throws  ConnectorException{
    FormatItem formatItem=null;
    ValueFormatter2 formatter;
    String result="";

    for(int i=0;i<formatters.size();i++){
      formatter = (ValueFormatter2)formatters.elementAt(i);
      if(i==0){
        if(mode==MODE_ITEM){
          formatItem = null;
          int type = 2;
          boolean isHidden = false;
          // With no item reference the default item is used, and it is always flagged hidden.
          if(itemRef==null){
            isHidden=true;
            formatItem = formatContext.getDefaultItem();
            // An argument starting with '@' selects the feeds item.
            if((formatArg!=null)&&(formatArg.evaluate(formatContext).length()>0)&&(formatArg.evaluate(formatContext).charAt(0)=='@')){
              type=4;
              formatItem = formatContext.getItem("_feeds");
            }
          }else{
            // Item names starting with an underscore are flagged hidden; an unknown name fails
            // with a FormatException.
            if (itemRef.evaluate(formatContext).startsWith("_"))
              isHidden=true;
            formatItem = formatContext.findItem(itemRef.evaluate(formatContext));
            if(formatItem==null){
                throw new FormatException("rsb:format","Item "+itemRef.evaluate(formatContext)+" specified in the formatter, does not exist.",sourceLocation);
            }
          }

          if(type==4){
             // The '@' is dropped before passing the argument, so '@rss' reaches the formatter as
             // 'rss' with type 4.
             result=formatter.formatItem(formatContext,formatItem,isHidden,formatArg.evaluate(formatContext).substring(1),type);
          }else{
            result=formatter.formatItem(formatContext,formatItem,isHidden,(formatArg==null)?null:formatArg.evaluate(formatContext),type);
          }
        }else if(mode==MODE_VALUE){
          String sourceValue = null;
          if(itemRef!=null)
            sourceValue = itemRef.evaluate(formatContext);
          result = formatter.formatValue(formatContext,sourceValue,(formatArg==null)?null:formatArg.evaluate(formatContext));
        }
      }else{
        // Later formatters never receive null from an earlier one.
        if(result==null)
          result="";
        result = formatter.formatChain(formatContext,result);
      }
    }
    return result;
  }
}
