package com.miui.powerkeeper.ui.model;

/* synthetic */class PowerCalculator$1
{
}
