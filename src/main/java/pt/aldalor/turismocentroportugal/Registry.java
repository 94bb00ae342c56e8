package pt.aldalor.turismocentroportugal;

import pt.aldalor.turismocentroportugal.login.Login;

/**
 * The registration/profile screen of the main menu.
 */
public class Registry extends Login {
}
