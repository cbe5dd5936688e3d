package com.pelvitix.monlaferte;

/**
 * How podcast tracks are played: STREAM plays them through AudioService from their location.
 */
public enum PlayerType { STREAM }
