/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.bellator.nr3akom.Model;

public class ServicesEnterprise {
}
