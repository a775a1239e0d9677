package com.wm.util;

public class CronJob {
}
