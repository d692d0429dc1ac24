/*
 * Command-line tool that reads STL files through StlF and, depending on the first argument,
 * converts between binary and ASCII, merges files, splits by count or by color, subtracts one
 * geometry from another, cuts along a plane, or marks colliding triangles of two files. main tests
 * the argument count and option in a fixed if-else order. The first matching branch wins, and
 * anything unmatched falls through to plain conversion. Each branch catches its own exceptions and
 * prints the stack trace, so a bad file or a missing argument ends the run without rethrowing.
 */
package de.sollera.stl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.ProviderException;
import java.util.Date;
import java.util.Vector;

class StlBin2Asc extends StlF
{
 /**
  * Program name used in the error messages and in every usage line.
  */
 static String thisProg = "StlBin2Asc";

 StlBin2Asc (String  filename) throws FileNotFoundException, IOException  {super (filename);}
 
 public static void main(String[] args) throws FileNotFoundException,IOException, ProviderException
 {if (args.length < 2)
  { System.err.println (thisProg+": Incorrect number ("+args.length+") of command line arguments");
    usage();
  }
  else if (args.length==3 && 0!=args[0].compareTo("-r") && 0!=args[0].compareTo("-c") && 0!=args[0].compareTo("-s"))
   { System.err.println (thisProg+": Unrecognized first option "+args[0]);
     usage();
   }
  else if (0 == args[0].compareTo("-m")) // Merge
  { try                        
    {StlBin2Asc f0 = new StlBin2Asc(args[1]);
     // Every argument between the first input and the last one is another input, and the last
     // argument is always the output, so "-m a b out" merges a and b into out.
     for (int ifile=2; ifile<args.length-1; ifile++)
     {StlF fi = new StlF(args[ifile]);
      f0.add (fi);
     }        
     f0.writeBin (args[args.length-1],true);
    }
    catch (Exception exc) {exc.printStackTrace();}
  } // Merging several files
  else if (0 == args[0].compareTo("-L") && 2==args.length) // colored split
  { try                  
    {StlBin2Asc f0 = new StlBin2Asc(args[1]);
     Vector<StlF> fc = f0.sortColor();
     // With a single color there is nothing to split, so no file is written.
     if (fc.size()>1)
     {int i0 = args[1].toLowerCase().lastIndexOf(".stl");
      // A name without the extension keeps all of it.
      if (i0<0) i0 = args[1].length();
      for (int iss=0; iss<fc.size(); iss++)
      { String outfile = args[1].substring(0,i0)+"L"+iss+".stl";
        System.out.println ("Writing "+outfile);
        StlF fs = fc.elementAt(iss);
        fs.writeBin (outfile,true);
       }
     }
     else
      System.out.println ("Input triangles have only one color: No output created");
    }
    catch (Exception exc) {exc.printStackTrace();}
  } // sorting triangles by color
  else if (0 == args[0].compareTo("-x") && 4==args.length) // crossing triangles
  { try                        
    {StlBin2Asc f0 = new StlBin2Asc(args[1]);
     StlBin2Asc f1 = new StlBin2Asc(args[2]);
     // Colliding triangles are recolored, those of the first file with acol and those of the
     // second with bcol, so the two sets stay distinguishable in the combined output.
     short acol = StlTriF.rgbColToShort(0.4f,0F,.5f);
     short bcol = StlTriF.rgbColToShort(0.1f,.8f,.5f);
     Vector<StlTriF> outs = new Vector<StlTriF>();
     long oldTime = (new Date()).getTime()/1000;
     int ntri = 0;
     // visFlags holds one entry per triangle, set to 1 once it collides with any triangle of the
     // other file; subpart receives these flags to build the output.
     f0.visFlags = new int[f0.trias.size()];
     for (int i0=0; i0<f0.trias.size(); i0++)
      f0.visFlags[i0] = 0;
     f1.visFlags = new int[f1.trias.size()];
     for (int i1=0; i1<f1.trias.size(); i1++)
      f1.visFlags[i1] = 0;
     // Every triangle of the first file is tested against every triangle of the second along
     // Point3D.XDIR, so the cost grows with the product of both counts; a return of 0 from
     // Collides counts as a collision.
     for (int i0=0; i0<f0.trias.size(); i0++)
     { for (int i1=0; i1<f1.trias.size(); i1++)
       { if (0 == f0.trias.elementAt(i0).Collides (f1.trias.elementAt(i1), Point3D.XDIR))
         { f0.visFlags[i0] = 1;
           f0.trias.elementAt(i0).col = acol;
           f1.visFlags[i1] = 1;
           f1.trias.elementAt(i1).col = bcol;
         }
         long secs = (new Date()).getTime()/1000;
         // write intermediate results at most once a minute
         if ((secs-oldTime)>60)
         { oldTime = secs;
           // The intermediate file is rebuilt from all flags found so far and overwritten, so a
           // long run leaves a partial result on disk.
           outs.clear();
           outs.addAll (f0.subpart (f0.visFlags, true));
           outs.addAll (f1.subpart (f1.visFlags, true));
           StlF outf = new StlF (outs, f0.name);
           System.out.println (""+outs.size()+" triangles in "+args[3]+" "+ntri+" / "+f0.trias.size());
           outf.BATCH_OVERWRITE = true;
           outf.writeBin (args[3], false);
         }
       }
       // ntri counts finished triangles of the first file for the progress line, e.g. "12
       // triangles in out.stl 40 / 100".
       ntri++;
     }
     // The final write repeats the intermediate one after all pairs are tested, so the output
     // holds every flagged triangle.
     outs.clear();
     outs.addAll (f0.subpart (f0.visFlags, true));
     outs.addAll (f1.subpart (f1.visFlags, true));
     StlF outf = new StlF (outs, f0.name);
     System.out.println (""+outs.size()+" triangles in "+args[3]+" "+ntri+" / "+f0.trias.size());
     outf.BATCH_OVERWRITE = true;
     outf.writeBin (args[3], false);
    }
    catch (Exception exc) {exc.printStackTrace();}
  } // crossing triangles
  else if (0 == args[0].compareTo("-s")) // split
  { try                      
    {int nsplitFiles = (new Integer(args[1])).intValue();
     System.out.println ("splitting "+args[2]+" into "+nsplitFiles+" files");
     StlF infile = new StlF(args[2]);
     StlF[] fout = infile.split (nsplitFiles);        
     for (int ifile=0; ifile<fout.length; ifile++)
     { String outfile = args[3]+"_"+ifile+".stl";
       fout[ifile].writeBin (outfile,true);     
     }
    }
    catch (Exception exc) {exc.printStackTrace();}
  } // Splitting (divide and conquer) one file
  else if (0 == args[0].compareTo("-S") && 4==args.length) // subtract
  { try
    {StlF f0 = new StlF(args[1]);
     StlF f1 = new StlF(args[2]);
     System.out.println ("subtracting "+args[2]+" from "+args[1]);
     // minusEO returns a triangle list, which is wrapped in a new StlF carrying the first input's
     // name and written in binary to args[3].
     Vector<StlTriF> tris = f0.minusEO (f1);
     StlF g = new StlF (tris, f0.name);
     g.writeBin (args[3],true);
    }
    catch (Exception exc) {exc.printStackTrace();}
  } // Subtracting one file from another
  else if (0 == args[0].compareTo("-C") && (6==args.length || 11==args.length)) // cut
  { try                   
    {StlF infile = new StlF(args[1]);
     // Six arguments give A, B, C, D of A*x+B*y+C*z+D=0 directly; eleven give three points x1 y1
     // z1 x2 y2 z2 x3 y3 z3, from which the plane is derived.
     double[] Plcoeffs = new double[4];
     if (6==args.length)
     {for (int ico=0; ico<4; ico++)
       Plcoeffs[ico] = (new Double(args[2+ico])).doubleValue();
     }
     else
     {double[][] basepoints = new double[3][3];       
      for (int ibas=0; ibas<basepoints.length; ibas++)
       for (int jdim=0; jdim<basepoints[ibas].length; jdim++)
        basepoints[ibas][jdim] = (new Double(args[2+ibas*basepoints[ibas].length+jdim])).doubleValue();
      double[][] offsets = new double[2][3];
      for (int ioff=0; ioff<offsets.length; ioff++)
       for (int jdim=0; jdim<offsets[ioff].length; jdim++)
        offsets[ioff][jdim] = basepoints[ioff+1][jdim] - basepoints[0][jdim];
      // A, B, C are the cross product of the two edge vectors from the first point, and D =
      // -(normal·first point) puts that point on the plane. For (0,0,0), (1,0,0), (0,1,0) this
      // gives 0, 0, 1, 0, the plane z=0; collinear points give A = B = C = 0.
      Plcoeffs[0] = offsets[0][1]*offsets[1][2] - offsets[0][2]*offsets[1][1];
      Plcoeffs[1] = offsets[0][2]*offsets[1][0] - offsets[0][0]*offsets[1][2];
      Plcoeffs[2] = offsets[0][0]*offsets[1][1] - offsets[0][1]*offsets[1][0];
      Plcoeffs[3] = -(Plcoeffs[0] * basepoints[0][0]) -
                     Plcoeffs[1] * basepoints[0][1]  -
                     Plcoeffs[2] * basepoints[0][2];
     }
     Plane pl = new Plane (Plcoeffs);
     StlF[] outfile = new StlF[2];
     // minus is called once with the plane and once with its negation, giving the two pieces
     // written as baseCut0.stl and baseCut1.stl.
     outfile[0] = infile.minus (pl, false);        
     outfile[1] = infile.minus (pl.negate(), false);        
     for (int ifile=0; ifile<outfile.length; ifile++)
     { int i0 = args[1].toLowerCase().lastIndexOf(".stl");
       if (i0<0) i0 = args[1].length();
       String outFname = args[1].substring(0,i0)+"Cut"+ifile+".stl";
       outfile[ifile].writeBin (outFname,true);
     }       
    }
    catch (Exception exc) {exc.printStackTrace();}
  } // cutting a part
  else // Format conversion
   { try                        
     {int iofs=0;
      StlF infile = null;
 
      if (0 == args[iofs].compareTo("-c")) // center STL
       { infile = (new StlF (args[args.length-2])).center(); 
         iofs++;
       }
      else
       infile = new StlF(args[args.length-2]);

      // -r writes binary; otherwise, including with no option at all, the output is ASCII.
      if (0==args[iofs].compareTo("-r"))
       infile.writeBin (args[args.length-1],true);
      else
       infile.writeAscii (args[args.length-1],true);
     }
     catch (Exception exc) {exc.printStackTrace();}
   }
 }
 /**
  * Prints every mode's syntax to standard error without exiting, so main simply returns after
  * calling it.
  */
 public static void usage ()
 { System.err.println (" Usage:");
   System.err.println (" Conversion binary to ASCII or vice versa with option -c to center:");
   System.err.println ("java -jar "+thisProg+" bininfile.stl ascoutfile.stl");
   System.err.println ("java -jar "+thisProg+" -c bininfile.stl ascoutfile.stl");
   System.err.println ("java -jar "+thisProg+" -r ascinfile.stl binoutfile.stl");
   System.err.println ("java -jar "+thisProg+" -c -r ascinfile.stl binoutfile.stl");
   System.err.println (" Merger of 2 or more files:");
   System.err.println ("java -jar "+thisProg+" -m infile1.stl infile2.stl [infile3.stl ...] binoutfile.stl");
   System.err.println (" Splitting a file into N files outfile_0.stl outfile_1.stl ...:");
   System.err.println ("java -jar "+thisProg+" -s N infile.stl outfile");
   System.err.println (" Cutting a geometry along a plane A*x+B*y+C*z+D=0:");
   System.err.println ("java -jar "+thisProg+" -C infile.stl A B C D");
   System.err.println ("java -jar "+thisProg+" -C infile.stl x1 y1 z1 x2 y2 z2 x3 y3 z3");
   System.err.println (" Splitting a geometry into dinstinctly colored parts:");
   System.err.println ("java -jar "+thisProg+" -L infile.stl");
   System.err.println (" Detecting collisions between triangles in two files:");
   System.err.println ("java -jar "+thisProg+" -x infile1.stl infile2.stl outfile.stl");
 }
}
