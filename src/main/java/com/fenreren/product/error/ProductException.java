package com.fenreren.product.error;

import java.text.MessageFormat;

/**
 * An error or warning reported by a product. Its text is chosen by code in the category of the
 * concrete class, with the arguments filled in.
 */
public abstract class ProductException extends RuntimeException {

  /**
   * Number of the message within its category.
   */
  public int code;

  /**
   * Values filled into the message.
   */
  public String[] arguments = new String[0];

  /**
   * A warning does not make a run fail.
   */
  public boolean warning;

  public ProductException withCode (int code) {
    this.code = code;
    return this;
  }

  /**
   * @return the category that, with the code, names the message.
   */
  public abstract String getCategory ();

  /**
   * @return the message pattern of the given code, with {0}, {1}... for the arguments.
   */
  protected abstract String getPattern (int code);

  /**
   * @return the message of this error with its arguments filled in.
   */
  public String getText () {
    String pattern = getPattern (this.code);
    if (pattern == null) {
      return "error " + this.code;
    }
    return MessageFormat.format (pattern, (Object[]) this.arguments);
  }

  /**
   * @return category, code and text, as a line of an expected-errors file.
   */
  @Override
  public String getMessage () {
    return getCategory () + "," + this.code + "," + getText ();
  }
}
