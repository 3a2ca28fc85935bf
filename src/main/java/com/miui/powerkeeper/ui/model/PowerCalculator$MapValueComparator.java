package com.miui.powerkeeper.ui.model;

import java.util.Comparator;
import java.util.Map;

class PowerCalculator$MapValueComparator
		implements Comparator<Map.Entry>
{
	final PowerCalculator mCalculator;

	PowerCalculator$MapValueComparator(PowerCalculator calculator)
	{
		mCalculator = calculator;
	}

	/**
	 * Arguments are reversed, giving descending order; a null value throws.
	 */
	public int compare(Map.Entry me1, Map.Entry me2)
	{
		return ((Long)me2.getValue()).compareTo((Long)me1.getValue());
	}
}
