/*
 * Shared integer constants named as port offsets: 1, 2 and 3 per algorithm, and 100 for
 * benchmarks.
 */
package com.selmero.common.net;

public class Const {
  public static final int CryptonightPortOffset = 1;
  public static final int EthPortOffset = 2;
  public static final int EquihashPortOffset = 3;

  public static final int BenchmarkPortsOffset = 100;

}
