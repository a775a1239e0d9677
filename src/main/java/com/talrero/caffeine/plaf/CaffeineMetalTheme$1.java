package com.talrero.caffeine.plaf;

/* synthetic */ class CaffeineMetalTheme$1 {
}
