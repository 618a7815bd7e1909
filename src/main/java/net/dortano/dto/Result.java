/*
 * Empty class with no fields or methods.
 */
package net.dortano.dto;

public class Result {
}
