/*
 * Holds a request body whose text may contain date placeholders written as $[[pattern]], replacing
 * each accepted one with the current time when the object is built. The constructor expands
 * placeholders through getChangedPath, which asks isValidDateFormat about each token, then looks
 * up contentType in ZWebConstants.CONTENT_TYPE_MAP using payloadType as the index.
 */
package com.zoho.web.parameter;

import com.zoho.web.constants.ZWebConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class ZWebPayload
{

  public static final String DYNAMIC_FORMAT_START_PATTERN = "$[[";
  public static final String DYNAMIC_FORMAT_END_PATTERN = "]]";
  public static final String CONTENTTYPE_STRING = "Content-Type"; //No I18N
  public static final Logger LOGGER = Logger.getLogger(ZWebPayload.class.getName());
  
  public Integer payloadType;
  public String payloadValue;
  public String contentType;
  
  public ZWebPayload(Integer payloadType, String payloadValue)
  {
    this.payloadType = payloadType;
    this.payloadValue=getChangedPath(payloadValue);
    setContentType();
  }
  
  private static String getChangedPath(String path)
  {
    StringBuilder newPath = new StringBuilder();
    int startIndex = path.indexOf(DYNAMIC_FORMAT_START_PATTERN);
    int startPatternSize = DYNAMIC_FORMAT_START_PATTERN.length();
    int endPatternSize = DYNAMIC_FORMAT_END_PATTERN.length();
    int count = 0;
    int currentIndex = 0;
    // Example: "id_$[[yyyyMMdd]].json" becomes "id_" plus today's date plus ".json", and
    // "$[[MILLI]]" in any case becomes epoch milliseconds; a rejected token is copied unchanged.
    while (startIndex != -1)
    {
      newPath.append(path, currentIndex, startIndex);
      int endIndex = path.indexOf(DYNAMIC_FORMAT_END_PATTERN, startIndex);
      currentIndex = endIndex + endPatternSize;
      
      // The count check runs on the token after the sixth replacement, so at most six tokens are
      // expanded; that token and all text after it are kept verbatim, as with an unterminated
      // token.
      if ((endIndex == -1) || (count > 5))
      {
        // keep the remaining text from the unprocessed pattern onwards
        currentIndex = startIndex;
        break;
      }
      
      String format = path.substring(startIndex, currentIndex);
      if (isValidDateFormat(format))
      {
        format = format.substring(startPatternSize, format.length() - endPatternSize);
        String val = format.equalsIgnoreCase("MILLI") ? String.valueOf(new Date().getTime()) : new SimpleDateFormat(format).format(new Date());
        newPath.append(val);
        count++;
      }
      else
      {
        newPath.append(format);
      }
      startIndex = path.indexOf(DYNAMIC_FORMAT_START_PATTERN, currentIndex);
    }
    newPath.append(path.substring(currentIndex));
    return newPath.toString();
  }
  private static boolean isValidDateFormat(String dateFormat)
  {
    // Any digit in the token rejects it, so "$[[yyyy1]]" stays literal.
    if (dateFormat.matches("^.*[0-9].*$"))
    {
      return false;
    }
    dateFormat=getJavaDateFormat(dateFormat);
    dateFormat=getValueForDateValidation(dateFormat);
    
    if (dateFormat.equalsIgnoreCase(DYNAMIC_FORMAT_START_PATTERN + "MILLI" + DYNAMIC_FORMAT_END_PATTERN))
    {
      return true;
    }
      SimpleDateFormat sdf;
      try
      {
        sdf = new SimpleDateFormat(dateFormat);
      }
      catch (IllegalArgumentException iae)
      {
        return false;
      }
      // The test parses the pattern's own text with itself: a failed parse marks it as a usable
      // date format, while text that parses as itself is rejected.
      try
      {
        sdf.parse(dateFormat);
      }
      catch (Exception e)
      {
        return true;
      }
      return false;
  }
  private static String getJavaDateFormat(String userFormat)
  {
    return userFormat.replace("[M]{4,}", "MMM").replace("[y]{3,}", "yy").replace("[E]{3,}", "EEE");
  }
  
  private static String getValueForDateValidation(String dateValue)
  {
    //Remove spaces around separator characters
    dateValue = dateValue.replaceAll(" *([,.\\-:/]) *", "$1");
    // remove double spaces with single space
    char prevChar = 0;
    StringBuilder newValue = new StringBuilder(dateValue.length());
    // Example: "dd , MM  yyyy" becomes "dd,MM yyyy" after the separator rule above and this loop.
    for (int i = 0; i < dateValue.length(); i++)
    {
      char curChar = dateValue.charAt(i);
      if ((curChar != ' ') || (prevChar != ' '))
      {
        newValue.append(curChar);
      }
      prevChar = curChar;
    }
    return newValue.toString();
  }
  

  private void setContentType()
  {
    // A null payloadType fails on unboxing and a value outside the array's range throws
    // ArrayIndexOutOfBoundsException, so construction needs a valid index.
    contentType = ZWebConstants.CONTENT_TYPE_MAP[payloadType];
  }

}
