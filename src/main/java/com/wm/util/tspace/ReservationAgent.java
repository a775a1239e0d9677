package com.wm.util.tspace;

public class ReservationAgent {
}
