package com.fenreren.product.error;

/**
 * An error that a build expects: same category, kind equal to the code, and a text that contains
 * the match message.
 */
public class ErrorDescription {

  private String category;

  private int kind;

  private String matchMessage = "";

  public void setCategory (String category) {
    this.category = category;
  }

  public void setKind (int kind) {
    this.kind = kind;
  }

  public void setMatchMessage (String matchMessage) {
    this.matchMessage = matchMessage;
  }

  public boolean matches (ProductException error) {
    return error.getCategory ().equals (this.category) && error.code == this.kind
        && error.getText ().contains (this.matchMessage);
  }

  @Override
  public String toString () {
    return this.category + "," + this.kind + "," + this.matchMessage;
  }
}
