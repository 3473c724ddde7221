/*
 * Holds two values, set once in the constructor and read through first() and second().
 */
package com.seldevia.message.common;

/**
 * Two values.
 */
public class Pair<A, B>
{
	private final A m_first;
	private final B m_second;

	public Pair(A first, B second)
	{
		m_first = first;
		m_second = second;
	}

	public A first()
	{
		return m_first;
	}

	public B second()
	{
		return m_second;
	}
}
