package com.fenreren.product;

/**
 * Setup of a product, made when the product is built.
 */
public class ProductSetup {

  public ProductSetup (int level) {
  }
}
