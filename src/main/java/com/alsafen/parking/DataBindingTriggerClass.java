package com.alsafen.parking;

/**
 * To trigger generation of databinding classes
 * */
public class DataBindingTriggerClass {
}
