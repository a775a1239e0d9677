package com.wm.util;

public class Cron {
}
