/*
 * Gives the product framework's own errors the category "product" and a text for each known code;
 * getPattern returns null for any other code, so getText shows "error <code>".
 */
package com.fenreren.product.error;

/**
 * Errors of the product framework itself.
 */
public class ProductError extends ProductException {

  @Override
  public String getCategory () {
    return "product";
  }

  @Override
  protected String getPattern (int code) {
    switch (code) {
      case -1:
        return "unexpected error";
      case 2:
        return "out of memory";
      case 3:
        return "stack overflow";
      default:
        return null;
    }
  }
}
