/*
 * Empty data class: it declares no fields or methods and carries no state.
 */
package net.dortano.dto;

public class UserDTO {
}
