package com.fenreren.product;

/**
 * Setup of a product, made when the product is built.
 */
public class ProductSetup {

  private final int level;

  public ProductSetup (int level) {
    this.level = level;
  }
}
