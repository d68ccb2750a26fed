package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.io.Serializable;

public class Clean3D extends MarvinModule implements CallbackIface
{
	public static class CleanCheck
	{
		/*
		 * Node properties: 0 = step number, 1 = node type (0 = FRAGC, 1 = final),
		 * 2 = store id, 3 = score.
		 * Edge properties: 0 = edge type (0 = conformer selection, 1 = triangulation,
		 * 2 = optimization, 3 = RICT, 4 = merge to store), 1 and 2 = descriptors.
		 */
		public static class BuildParamLog implements Serializable
		{
			public LDAG dagstore;

			public BuildParamLog()
			{
				dagstore=null;
			}

			public static class pstore implements Cloneable
			{
				public int maxconfno;
				public int maxfinalid;

				/**
				 * The absolute and relative limits start at 0 and only grow, so a negative value
				 * is never stored.
				 */
				public double maxRICTRMSD0,maxRICTRMSD1,maxDEBefore;
				public double maxDRICTRMSD0,maxDRICTRMSD1,maxDDEBefore;	
				/**
				 * These hold the lowest values since the last initBest and are the base for the
				 * relative limits.
				 */
				double bestRICTRMSD0,bestRICTRMSD1,bestDEBefore;

				public int maxRICTRMSD0pos,maxRICTRMSD1pos,maxDEBeforepos;

				public pstore()
				{
					maxconfno=0;
					maxfinalid=0;
					maxRICTRMSD0=0;
					maxRICTRMSD1=0;
					maxDEBefore=0;
					maxDRICTRMSD0=0;
					maxDRICTRMSD1=0;
					maxDDEBefore=0;
					bestRICTRMSD0=Double.MAX_VALUE;
					bestRICTRMSD1=Double.MAX_VALUE;
					bestDEBefore=Double.MAX_VALUE;
					maxRICTRMSD0pos=0;
					maxRICTRMSD1pos=0;
					maxDEBeforepos=0;
				}

				/**
				 * Call this between groups so that relative limits are measured against each
				 * group's own best, not an earlier group's.
				 */
				public void initBest() //resets the best values
				{
					bestRICTRMSD0=Double.MAX_VALUE;
					bestRICTRMSD1=Double.MAX_VALUE;
					bestDEBefore=Double.MAX_VALUE;
				}

				/**
				 * Raises each absolute and relative limit to the largest value seen. The relative
				 * limits subtract the current best, so call mergeBestRICTedge over the same edges
				 * first. While a best value is still Double.MAX_VALUE the difference is hugely
				 * negative, and the limit stays at 0.
				 */
				public void mergeRICTedge(FragmentAtomFuseItem.RICTdescItem rict_desc) //determine the tightest
				{
					if(maxRICTRMSD0 < rict_desc.RMSD0) maxRICTRMSD0=rict_desc.RMSD0;
					if(maxRICTRMSD1 < rict_desc.RMSD1) maxRICTRMSD1=rict_desc.RMSD1;

					if(maxRICTRMSD0pos < rict_desc.RMSD0p) maxRICTRMSD0pos=rict_desc.RMSD0p;
					if(maxRICTRMSD1pos < rict_desc.RMSD1p) maxRICTRMSD1pos=rict_desc.RMSD1p;

					if(maxDRICTRMSD0 < rict_desc.RMSD0 - bestRICTRMSD0) maxDRICTRMSD0=rict_desc.RMSD0 - bestRICTRMSD0;
					if(maxDRICTRMSD1 < rict_desc.RMSD1 - bestRICTRMSD1) maxDRICTRMSD1=rict_desc.RMSD1 - bestRICTRMSD1;
				}

				public void mergeBestRICTedge(FragmentAtomFuseItem.RICTdescItem rict_desc) //the best
				{
					if(bestRICTRMSD0 > rict_desc.RMSD0) bestRICTRMSD0=rict_desc.RMSD0;
					if(bestRICTRMSD1 > rict_desc.RMSD1) bestRICTRMSD1=rict_desc.RMSD1;
				}

				/**
				 * Same order rule as for RICT edges: mergeBestOPTedge must see the same
				 * descriptors first. Only the before-optimization descriptor is used here.
				 */
				public void mergeOPTedge(FragmentAtomFuseStore.FinalDescriptor before,FragmentAtomFuseStore.FinalDescriptor after)
				{
					if(maxDEBefore < before.denergy) 
						maxDEBefore=before.denergy;

					if(maxDEBeforepos < before.listpos) 
						maxDEBeforepos=before.listpos;

					if(maxDDEBefore < before.denergy - bestDEBefore)
						maxDDEBefore=before.denergy - bestDEBefore;
				}

				public void mergeBestOPTedge(FragmentAtomFuseStore.FinalDescriptor before,FragmentAtomFuseStore.FinalDescriptor after)
				{
					if(bestDEBefore > before.denergy) 
						bestDEBefore=before.denergy;
				}

				public void mergeConfNode(int id)
				{
					if(maxconfno < id) maxconfno=id;
				}

				public void mergeFinNode(int id)
				{
					if(maxfinalid < id) maxfinalid=id;
				}

				public void printout()
				{
					System.err.println("Tightest limits to reach low-energy result:");
					System.err.println("   Conformers:      "+maxconfno);
					System.err.println("   Finals:          "+maxfinalid);

					System.err.println("  Absolute values:");
					System.err.println("   RMSD0:           "+maxRICTRMSD0);
					System.err.println("   RMSD1:           "+maxRICTRMSD1);
					System.err.println("   DE before opt.:  "+maxDEBefore);
					
					System.err.println("  Relative values:");
					System.err.println("   DRMSD0:          "+maxDRICTRMSD0);
					System.err.println("   DRMSD1:          "+maxDRICTRMSD1);
					System.err.println("   DDE before opt.: "+maxDDEBefore);

					System.err.println("  Max list positions:");
					System.err.println("   RMSD0:           "+maxRICTRMSD0pos);
					System.err.println("   RMSD1:           "+maxRICTRMSD1pos);
					System.err.println("   DE before opt.:  "+maxDEBeforepos);
				}
			}

			/**
			 * Adds one FRAGC node (store id i) at this step for each of the first last entries of
			 * selast. Each node gets two incoming edges. The first is a conformer-selection edge
			 * from the step-1 FRAGC node whose store id is the target conformer of final
			 * selast[i]. The second is a merge edge from this step's final node with store id
			 * selast[i]. Both source nodes must already be in the graph.
			 */
			public void mergeSelASelC(int step,FragmentAtomFuseStore t,int last,int[] selast,int[] selc)
			{
				for(int i=0;i<last;i++)
				{
					int d1=dagstore.addNode(4);
					dagstore.addNodeProperty(d1,0,new Integer(step));
					dagstore.addNodeProperty(d1,1,new Integer(0));
					dagstore.addNodeProperty(d1,2,new Integer(i));
					dagstore.addNodeProperty(d1,3,new Double(0));
					
					int l1=t.getTargetConfNo(t.getFinal(selast[i]));
					
					int s01[]={0,1,2};
					Object o01[]={new Integer(step-1),new Integer(0),new Integer(l1)};
					int d0=dagstore.queryFirstNode(s01,o01);
					int r0=dagstore.addEdge(d0,d1,1);
					dagstore.addEdgeProperty(r0,0,new Integer(0));
					
					s01=new int[]{0,1,2};
					o01=new Object[]{new Integer(step),new Integer(1),new Integer(selast[i])};
					d0=dagstore.queryFirstNode(s01,o01);
					r0=dagstore.addEdge(d0,d1,1);
					dagstore.addEdgeProperty(r0,0,new Integer(4));
				}
			}

			/**
			 * The triangulation edge runs from the previous step's FRAGC node si to a new final
			 * node sidest at this step.
			 */
			public void mergeAtomPlaceTriangFinalization(int step,int si,int sidest)
			{
				int d1=dagstore.addNode(4);
				dagstore.addNodeProperty(d1,0,new Integer(step));
				dagstore.addNodeProperty(d1,1,new Integer(1));
				dagstore.addNodeProperty(d1,2,new Integer(sidest));
				dagstore.addNodeProperty(d1,3,new Double(0));

				int s01[]={0,1,2};
				Object o01[]={new Integer(step-1),new Integer(0),new Integer(si)};
				int d0=dagstore.queryFirstNode(s01,o01);
				int r0=dagstore.addEdge(d0,d1,1);
				dagstore.addEdgeProperty(r0,0,new Integer(1));
			}

			/**
			 * The RICT edge keeps its descriptor as edge property 1 so that renderToHTML can print
			 * it.
			 */
			public void mergeAtomRICTFinalization(int step,int si1,int si2,FragmentAtomFuseItem.RICTdescItem ritem)
			{
				int d1=dagstore.addNode(4);
				dagstore.addNodeProperty(d1,0,new Integer(step));
				dagstore.addNodeProperty(d1,1,new Integer(1));
				dagstore.addNodeProperty(d1,2,new Integer(si2));
				dagstore.addNodeProperty(d1,3,new Double(0));

				int s01[]={0,1,2};
				Object o01[]={new Integer(step-1),new Integer(0),new Integer(si1)};
				int d0=dagstore.queryFirstNode(s01,o01);
				int r0=dagstore.addEdge(d0,d1,2);
				dagstore.addEdgeProperty(r0,0,new Integer(3));
				dagstore.addEdgeProperty(r0,1,ritem);
			}

			/**
			 * Unlike the other merges, the source is a final node of the same step, not step-1.
			 * The edge index is returned so that the optimized descriptor can be added later as
			 * property 2.
			 */
			public int mergeOptimizationStep(int step,int si,int sidest,FragmentAtomFuseStore.FinalDescriptor before)
			{
				int d1=dagstore.addNode(4);
				dagstore.addNodeProperty(d1,0,new Integer(step));
				dagstore.addNodeProperty(d1,1,new Integer(1));
				dagstore.addNodeProperty(d1,2,new Integer(sidest));
				dagstore.addNodeProperty(d1,3,new Double(0));

				int s01[]={0,1,2};
				Object o01[]={new Integer(step),new Integer(1),new Integer(si)};
				int d0=dagstore.queryFirstNode(s01,o01);
				
				int rt=dagstore.addEdge(d0,d1,3);
				dagstore.addEdgeProperty(rt,0,new Integer(2));
				dagstore.addEdgeProperty(rt,1,before);
				
				return rt;
			}

			/**
			 * Rendering an optimization edge reads both properties 1 and 2, so this must be called
			 * for every edge returned by mergeOptimizationStep before renderToHTML.
			 */
			public void reportOptimizedFinalDescriptor(int rt,FragmentAtomFuseStore.FinalDescriptor fdesc)
			{
				dagstore.addEdgeProperty(rt,2,fdesc);
			}

			/**
			 * Builds grid[step][sublevel][store id] = node index, with -1 where no node exists.
			 * Every step from 0 to the largest one needs at least one node, because each step is
			 * queried for its sublevel count.
			 */
			public void renderToHTML(debugPrintout h)
			{
				int step_no=0;
				int conf_no=0;

				for(int i=0;i<dagstore.getNodes();i++)
				{
					int stepno=((Integer) dagstore.getNodeProperty(i,0)).intValue();
					int confno=((Integer) dagstore.getNodeProperty(i,2)).intValue();
					if(stepno>step_no) step_no=stepno;
					if(confno>conf_no) conf_no=confno;
				}

				int[][][] grid=new int[step_no+1][][];
				int[] grid_level=dagstore.createSublevel(0);

				// For now each cell is a one-slot array that collects the largest store id in that
				// step and sublevel.
				for(int i=0;i<step_no+1;i++)
				{
					int d0=dagstore.queryFirstNode(0,new Integer(i));
					grid[i]=new int[dagstore.getSublevelCount(d0,0) ][1];
				}

				for(int i=0;i<dagstore.getNodes();i++)
				{
					int stepno=((Integer) dagstore.getNodeProperty(i,0)).intValue();
					int confno=((Integer) dagstore.getNodeProperty(i,2)).intValue();
					if(grid[stepno][grid_level[i]][0] < confno)
						grid[stepno][grid_level[i]][0]=confno;
				}

				// Replaces each one-slot holder with an array sized to that maximum plus one. For
				// example, a largest store id of 3 gives slots 0..3, all set to -1.
				for(int i=0;i<step_no+1;i++)
				{
					for(int j=0;j<grid[i].length;j++)
					{
						grid[i][j]=new int[grid[i][j][0]+1];
						for(int k=0;k<grid[i][j].length;k++) grid[i][j][k]=-1;
					}
				}

				for(int i=0;i<dagstore.getNodes();i++)
				{
					int stepno=((Integer) dagstore.getNodeProperty(i,0)).intValue();
					int confno=((Integer) dagstore.getNodeProperty(i,2)).intValue();
					grid[stepno][grid_level[i]][confno]=i;
				}

				h.Tstart();
					h.Trow();
						h.TprintBC(1, 1, "");
						// Each sublevel spans two cells: a node label and its edge list.
						for(int j=0;j<step_no+1;j++)
							h.TprintBC(1, 2*grid[j].length, "Step: "+j);
					
					dagstore.getCTAB();

					// Each store id gets two rows. The first shows the node and its outgoing edges
					// other than conformer-selection edges. The second shows only the
					// conformer-selection edges.
					for(int k=0;k<conf_no+1;k++)
					{
						h.Trow();
						h.TprintBC(2, 1, ""+k);
						for(int j=0;j<step_no+1;j++)
							for(int l=0;l<grid[j].length;l++)
							if(grid[j][l].length > k && grid[j][l][k] != -1)
							{
								int it=grid[j][l][k];

								String s="<B>"+it+"</B> ";
								switch(((Integer) dagstore.getNodeProperty(it,1)).intValue())
								{
									case 0:
										s+="<B>C</B>";
										break;
									case 1:
										s+="<B>f</B>";
										break;
								}
								h.TprintBC(2, 1, s);
								h.print("<TD><CENTER>&nbsp;");
								for(int a=0;a<dagstore.CLIST[it].length;a++)
								{
									int ia=dagstore.CLIST[it][a];
									if(((Integer) dagstore.getEdgeProperty(ia,0)).intValue()==0) continue;
									int d=dagstore.getEdgeDest(ia);
									
									switch(((Integer) dagstore.getEdgeProperty(ia,0)).intValue())
									{
										case 1:
											h.print("("+d+":T) ");
											break;
										case 4:
											h.print("("+d+":M) ");
											break;
										case 2:
											h.incLevel("("+d+":O) ");
											FragmentAtomFuseStore.FinalDescriptor ppb=(FragmentAtomFuseStore.FinalDescriptor)  dagstore.getEdgeProperty(ia,1);
											FragmentAtomFuseStore.FinalDescriptor ppa=(FragmentAtomFuseStore.FinalDescriptor)  dagstore.getEdgeProperty(ia,2);
											
											h.Tstart();

											FragmentAtomFuseStore.FinalDescriptor.printoutHeaderRow(h);
											ppb.printoutRow(0,h);
											ppa.printoutRow(1,h);

											h.Tstop();

											h.decLevel();
																					
											break;

										case 3:
											h.incLevel("("+d+":R) ");
											h.println("RICT descriptor");
											FragmentAtomFuseItem.RICTdescItem ridesc=(FragmentAtomFuseItem.RICTdescItem)  dagstore.getEdgeProperty(ia,1);
											
											h.Tstart();
											
											FragmentAtomFuseItem.RICTdescItem.printoutHeaderRow(h);

											ridesc.printoutRow(0,h);

											h.Tstop();
										
											h.decLevel();
											break;
									}
									s+=")";
								}
								if(s=="") 
									s="...";
								h.print("</CENTER></TD>");
							}
							else
							{
								h.TprintBC(2, 1, "");
								h.Tprint("");
							}
					h.Trow();
					
					// This second row lists only type 0 (conformer selection) edges.
					for(int j=0;j<step_no+1;j++)
						for(int l=0;l<grid[j].length;l++)
						if(grid[j][l].length > k && grid[j][l][k] != -1)
						{
							int it=grid[j][l][k];

							String s="";
							for(int a=0;a<dagstore.CLIST[it].length;a++)
							{
								int ia=dagstore.CLIST[it][a];
								if(((Integer) dagstore.getEdgeProperty(ia,0)).intValue()!=0) continue;
								int d=dagstore.getEdgeDest(ia);
								
								s+="("+d+":";

								switch(((Integer) dagstore.getEdgeProperty(ia,0)).intValue())
								{
									case 0:
										s+="CC";
										break;
								}
								s+=") ";
							}
							if(s=="") 
								s="...";
							h.Tprint(s);
						}
						else	h.Tprint("");
					}
					
				h.Tstop();
			}
			/**
			 * Dumps every node and edge with its type to standard error.
			 */
			public void print()
			{
				System.err.println("Nodes");
				for(int i=0;i<dagstore.getNodes();i++)
				{
					System.err.print("    "+i+"  ");

					System.err.print(" Step: "+
						((Integer)dagstore.getNodeProperty(i,0)).intValue());

					System.err.print(" Conf: "+
						((Integer)dagstore.getNodeProperty(i,2)).intValue());

					System.err.print(" Type: ");
					switch(((Integer) dagstore.getNodeProperty(i,1)).intValue())
					{
						case 0:
							System.err.print("FRAGC");
							break;
						case 1:
							System.err.print("Final");
							break;
					}
					System.err.println();
				}

				System.err.println("Edges");
				for(int i=0;i<dagstore.getEdges();i++)
				{
					System.err.print("    "+i+"  ");

					System.err.print(" Src: "+dagstore.getEdgeSrc(i));
					System.err.print(" Dst: "+dagstore.getEdgeDest(i));

					System.err.print(" Type: ");
					switch(((Integer) dagstore.getEdgeProperty(i,0)).intValue())
					{
						case 0:
							System.err.print("CONF-CONF");
							break;
						case 1:
							System.err.print("TRIANG");
							break;
						case 2:
							System.err.print("optimizationF");
							break;
						case 3:
							System.err.print("RICT");
							break;
						case 4:
							System.err.print("MERGE to store");
							break;
					}
					System.err.println();
				}
			}

		}

	}

}
