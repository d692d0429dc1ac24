/*
 * Collects a sequence of values and estimates its limit with Wynn's epsilon algorithm; main runs
 * it on six sample values.
 */
package de.sollera.stl;

import java.io.IOException;
import java.security.ProviderException;
import java.util.Vector;

public class Wynn
{
 public Vector<Double> vals = new Vector<Double>();
 public void add (double val)
 { vals.add(new Double(val)); 
 }
 public double extrap ()
 { if (vals.size()==0)
    return 0;
   else if (vals.size()==1)
    return vals.firstElement().doubleValue();
   else
   { int nOrig = vals.size();
     // with an even count the first value is dropped, so an odd number of terms is used
     int n = (nOrig%2==0)?(nOrig-1):(nOrig);
     double[][] T = new double[n][n];
     for (int i=0; i<n; i++)
      T[0][i] = vals.elementAt(i+1-(nOrig%2)).doubleValue();
     // Row 1 is the reciprocal of successive differences, with an implicit zero row before row 0.
     // Each row k has n-k entries, so the last row holds the single estimate.
     for (int i=0; i<n-1; i++)
      T[1][i] = 1./(T[0][i+1]-T[0][i]);
     for (int k=2; k<T.length; k++)
      for (int i=0; i<n-k; i++)
       T[k][i] = T[k-2][i+1] + 1./(T[k-1][i+1]-T[k-1][i]);
     return T[T.length-1][0];
   }
 }
 public static void main (String[] args)
   throws IOException, ProviderException
 {Wynn ps = new Wynn();
  // With six values the first is dropped and the last five are used.
  ps.add(0.);
  ps.add(0.5);
  ps.add(0.5625);
  ps.add(0.5791015625);
  ps.add(0.5838396549);
  ps.add(0.5852171856);
  System.out.println (""+ps.extrap());
 }
}
