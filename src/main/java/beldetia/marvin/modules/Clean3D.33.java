package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface
{
	public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;

	// for report
	debugPrintout debug = new debugPrintout();

	public static class WishList
	{
		myList wl = null;
		myList pwl = null;
		myMolecule mol;
		debugPrintout debug;
		int atomNo = 0;
		int fragNo = 0;
		FragmentStore frag = null;

		void saveAngles()
		{
			if(debug != null)
			{
				debug.printBC("Look for bond angle info between " + atomNo + " - fragment # " + fragNo);
				debug.println("Round1: fill temporary list");
			}
			myList tl = new myList(20);
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom = mol.ctab[atomNo][i];
				// First pass handles only centers with at most four neighbors.
				if(mol.ctab[todoAtom].length <= 4)
					for(int j = 0; j < mol.ctab[todoAtom].length; j++)
					{
						int targetAtom = mol.ctab[todoAtom][j];
						if(targetAtom == atomNo)
							continue;
						if(frag.fcmd[targetAtom] != fragNo)
							continue;
						
						// With this option on, the placed flag passed to WishListItem is always
						// true.
						if(OPT_CP_SKIP_NONPLACED_WISHES)
							if(frag.fcmd[todoAtom] != fragNo)
								continue;

						if(!isDefinedFor(atomNo, targetAtom))
						{
							WishListItem wish = new WishListItem(atomNo, todoAtom, targetAtom, frag.fcmd[todoAtom] == fragNo, mol.getBangl(atomNo, todoAtom, targetAtom));
							tl.add(wish);
							if(debug != null)
							{
								debug.println("Add to temporary list:");
								wish.printout(debug);
							}
						}else{
							if(debug != null)
								debug.println("There is a defined wish for " + atomNo + " - " + targetAtom + " metrid.");
						}
					}
			}
			// Second pass over centers with more than four neighbors, so wishes around centers
			// with four or fewer neighbors come first in tl.
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom = mol.ctab[atomNo][i];
				if(mol.ctab[todoAtom].length > 4)
					for(int j = 0; j < mol.ctab[todoAtom].length; j++)
					{
						int targetAtom = mol.ctab[todoAtom][j];
						if(targetAtom == atomNo)
							continue;
						if(frag.fcmd[targetAtom] != fragNo)
							continue;

						if(OPT_CP_SKIP_NONPLACED_WISHES)
							if(frag.fcmd[todoAtom] != fragNo)
								continue;
						
						if(!isDefinedFor(atomNo, targetAtom))
						{
							WishListItem wish = new WishListItem(atomNo, todoAtom, targetAtom, frag.fcmd[todoAtom] == fragNo, mol.getBangl(atomNo, todoAtom, targetAtom));
							tl.add(wish);
							if(debug != null)
							{
								debug.println("Add to temporary list:");
								wish.printout(debug);
							}
						}else{
							if(debug != null)
								debug.println("There is a defined wish for " + atomNo + " - " + targetAtom + " metrid.");
						}
					}
			}	

			int[] order = new int[tl.size()];
			int[] keys = new int[tl.size()];
			int keyBase = mol.getSSpUnusedBase();
			int sSp2DMask = mol.getSSp2DMask();
			int sSp1DMask = mol.getSSp1DMask();
			int sSp2DBase = mol.getSSp2DBase();
			for(int i = 0; i < tl.size(); i++)
			{
				order[i] = i;
				WishListItem wish =  (WishListItem)tl.get(i);
				// Packs center atom and sSp info into one int. The center is recovered as key /
				// keyBase, which holds only while the info stays below keyBase. For example,
				// keyBase 16, center 3 and info 5 give 53, and 53 / 16 = 3.
				keys[i] = wish.atoms[1] * keyBase + mol.getSSpInfo(wish.atoms[1], wish.getTargetAtom());
			}

			if(debug != null)
				printoutPermutationTable(order, keys, keyBase, sSp2DMask, sSp2DBase, sSp1DMask, debug);

			// permutate order table
			for(int i = 1; i < order.length; i++)
			{
				int bestPickIdx = -1;
				int bestUnusedBits = 999;
				int bestStatusMaxOverlap = 999;
				int bestStatusShiftOverlap = 999;
				for(int j = i; j < order.length; j++)
				{
					int unusedBits = 0;
					int statusMaxOverlap = 0;
					int statusShiftOverlap = 0;
	
					for(int k = 0; k < i; k++)
					{
						if((keys[j] / keyBase) == keys[k] / keyBase)
						{
							unusedBits++;
							int SP2MaxOverlap = mol.calculateOverlap(keys[j], keys[k], sSp2DMask);
							int shiftSP2Overlap = mol.calculateOverlap(keys[j], keys[k], sSp1DMask);

							if(statusMaxOverlap < SP2MaxOverlap)
								statusMaxOverlap = SP2MaxOverlap;
							if(statusShiftOverlap < shiftSP2Overlap)
								statusShiftOverlap = shiftSP2Overlap;
						}
					}
					boolean pickThis = false;
					if(unusedBits == 0)
					{
						// no shared center atom with the already ordered wishes
						pickThis = true;
					}else{
						if(statusShiftOverlap < bestStatusShiftOverlap){
							pickThis = true;
						}else if(statusShiftOverlap == bestStatusShiftOverlap){
							if(statusMaxOverlap < bestStatusMaxOverlap)
								pickThis = true;
						}
					}	

					if(pickThis)
					{
						bestPickIdx = j;
						bestUnusedBits = unusedBits;
						bestStatusMaxOverlap = statusMaxOverlap;
						bestStatusShiftOverlap = statusShiftOverlap;
					}
				}

				//swap 
				int tmp = keys[bestPickIdx];
				keys[bestPickIdx] = keys[i];
				keys[i] = tmp;
				tmp = order[bestPickIdx];
				order[bestPickIdx] = order[i];
				order[i] = tmp;
			}
			
			if(debug != null)
				printoutPermutationTable(order, keys, keyBase, sSp2DMask, sSp2DBase, sSp1DMask, debug);

			// Appends to wl without clearing it.
			for(int i = 0; i < order.length; i++)
				wl.add((WishListItem)tl.get(order[i])); 
		}

		void saveParticipantAngles()
		{
			if(debug != null)
				debug.printBC("Look for participant bond angle info between " + atomNo + " - fragment # " + fragNo);
			// One wish per unordered pair of placed neighbors, with atomNo as the vertex. Three
			// placed neighbors give three wishes.
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom1 = mol.ctab[atomNo][i];
				for(int j = i + 1; j < mol.ctab[atomNo].length; j++)
				{
					int todoAtom2 = mol.ctab[atomNo][j];
					
					if(frag.fcmd[todoAtom1] != fragNo)
						continue;
					if(frag.fcmd[todoAtom2] != fragNo)
						continue;

					WishListItem wish = new WishListItem(todoAtom1, atomNo, todoAtom2, mol.getBangl(todoAtom1, atomNo, todoAtom2));
					pwl.add(wish);
					if(debug != null)
					{
						debug.println("Add to participants list:");
						wish.printout(debug);
					}
				}
			}
		}
	
		// result[0]: torsion type of a1-a2-a3-a4, result[1]: its priority
		void classifyTorsion(int a1, int a2, int a3, int a4, int result[])
		{
			int wishApproach = 0;

			boolean s1 = mol.isHybSP3(a2);
			boolean s2 = mol.isHybSP3(a3);
		
			boolean aromatic1 = myMolecule.isSet(mol.bdesc[mol.bonds[a1][a2]], myMoleculeConstants.B_O_AROMATIC);
			boolean aromatic2 = myMolecule.isSet(mol.bdesc[mol.bonds[a2][a3]], myMoleculeConstants.B_O_AROMATIC);
			boolean aromatic3 = myMolecule.isSet(mol.bdesc[mol.bonds[a3][a4]], myMoleculeConstants.B_O_AROMATIC);

			boolean smallSharedRing1 = false;
			boolean sharedRingMask = false;
			boolean smallSharedRing2 = false;
			boolean sharedRing2Mask = false;
			boolean smallSharedRing3 = false;
			boolean sharedRing3Mask = false;

			// ring1
			for(int i = 0; i < mol.rings[a1]; i++)
			{
				int ringid = mol.atomToRing[a1][i];
				for(int j = 0; j < mol.rings[a2]; j++)
					if(mol.atomToRing[a2][j] == ringid)
					{
						for(int k = 0; k < mol.rings[a3]; k++)
							if(ringid == mol.atomToRing[a3][k])
							{
								sharedRingMask = true;
								if((mol.ringflags[ringid] & 2) != 0)
									smallSharedRing1 = true;
							}
						for(int k = 0; k < mol.rings[a4]; k++)
							if(ringid == mol.atomToRing[a4][k])
							{
								sharedRing2Mask = true;
								if((mol.ringflags[ringid] & 2) != 0)
									smallSharedRing2 = true;
							}
					}
			}

			// ring2
			for(int i = 0; i < mol.rings[a2]; i++)
			{
				int ringid = mol.atomToRing[a2][i];
				for(int j = 0; j < mol.rings[a3]; j++)
					if(mol.atomToRing[a3][j] == ringid)
						for(int k = 0; k < mol.rings[a4]; k++)
							if(ringid == mol.atomToRing[a4][k])
							{
								sharedRing3Mask = true;
								if((mol.ringflags[ringid] & 2) != 0)
									smallSharedRing3 = true;
							}
			}

			if(debug != null)
			{
				debug.printB("Torsion parameters:");
				debug.Tstart();
					debug.Trow();
						debug.TprintBC("Atoms (AUP first):");
						debug.TprintC(2, "" + a1);
						debug.TprintC(2, "" + a2);
						debug.TprintC(2, "" + a3);
						debug.TprintC(2, "" + a4);
					debug.Trow();
						debug.TprintBC("Is SP3 state:");
						debug.TprintC(2, "?");
						debug.TprintC(2, "" + s1);
						debug.TprintC(2, "" + s2);
						debug.TprintC(2, "?");
					debug.Trow();
						debug.TprintBC("Bond aromaticity:");
						debug.TprintC(1, "");
						debug.TprintC(2, "" + aromatic1);
						debug.TprintC(2, "" + aromatic2);
						debug.TprintC(2, "" + aromatic3);
						debug.TprintC(1, "");
				debug.Tstop();
				debug.Tstart();
					debug.Trow();
						debug.TprintBC(4, "Common ring flags");
					debug.Trow();
						debug.TprintBC("Bonds:");
						debug.TprintBC("1-2");
						debug.TprintBC("1-3");
						debug.TprintBC("2-3");
					debug.Trow();
						debug.TprintBC("Have common ring:");
						debug.TprintBC("" + sharedRingMask);
						debug.TprintBC("" + sharedRing2Mask);
						debug.TprintBC("" + sharedRing3Mask);
					debug.Trow();
						debug.TprintBC("Have common small ring:");
						debug.TprintBC("" + smallSharedRing1);
						debug.TprintBC("" + smallSharedRing2);
						debug.TprintBC("" + smallSharedRing3);
				debug.Tstop();
			}

			// Order matters. A fully aromatic common ring wins over everything. Next come mixed
			// SP3/non-SP3, a small-ring middle bond inside a common ring, SP3-SP3, and finally the
			// case where neither middle atom is SP3, which is always reached if the earlier tests
			// fail.
			if(sharedRing2Mask & aromatic1 & aromatic2 & aromatic3)
			{
				if(smallSharedRing2)
					wishApproach = -8;
				else
					wishApproach = -7;
			}else{
				if(s1 & !s2 || !s1 & s2)
					wishApproach = -3;
				else if(myMolecule.isSet(mol.bdesc[mol.bonds[a2][a3]], myMoleculeConstants.B_R_INSMALLRING) && sharedRing2Mask)
					wishApproach = -4;
				else if(s1 & s2)				// SP3-SP3
					wishApproach = -2;
				else if(!s1 && !s2)				// SP2-SP2
				{
					if(aromatic2)
					{
						boolean CP1PartOfRing = true;
						boolean CP2PartOfRing = false;
						boolean commonRingPriority = false;

						// Without aromatic end bonds, CP1PartOfRing stays true and the result is
						// -5.
						if(aromatic1 || aromatic3)
						{
							if(aromatic1 && aromatic3)
							{
								if(sharedRing2Mask)
								{
									CP1PartOfRing = true;
									CP2PartOfRing = false;
								}else if(sharedRingMask || sharedRing3Mask)
								{
									CP1PartOfRing = false;
									CP2PartOfRing = true;
									commonRingPriority = true;
								}else{
									CP1PartOfRing = true;
									CP2PartOfRing = false;
									commonRingPriority = true;
								}
							}else{
								if(aromatic1)
								{
									if(sharedRingMask)
									{
										CP1PartOfRing = false;
										CP2PartOfRing = true;
									}else{
										CP1PartOfRing = true;
										CP2PartOfRing = false;
									}
								}else{
									// aromatic3
									if(sharedRing3Mask)
									{
										CP1PartOfRing = false;
										CP2PartOfRing = true;
									}else{
										CP1PartOfRing = true;
										CP2PartOfRing = false;
									}
								}	
							}
						}	
						wishApproach = -1;
						if(CP1PartOfRing & !CP2PartOfRing)	
						{
							if(commonRingPriority)
								wishApproach = -9;
							else
								wishApproach = -5;
						}else if(!CP1PartOfRing & CP2PartOfRing)
						{
							if(commonRingPriority)
								wishApproach = -10;
							else
								wishApproach = -6;
						}
					}else{
						if(mol.isSingle(a2, a3))	// SINGLE
							wishApproach = -11;
						else
							wishApproach = -1;
					}
				}
			}

			int priority = 0;

			if(debug != null)
				debug.printB("Assign priority:");

			// Each later test overrides earlier ones, so the last matching rule decides. Priority
			// ranges from 0 to 8.
			if(!s1 && !s2)
			{
				priority = 1;
				if(debug != null)
					debug.println("SP2-SP2");
			}

			if(aromatic2)
			{
				priority = 2;
				if(debug != null)
					debug.println("Aromatic bond");
			}
			if(sharedRing2Mask)
			{
				priority = 3;
				if(debug != null)
					debug.println("Common ring");
			}
			if(smallSharedRing2)
			{
				priority = 4;
				if(debug != null)
					debug.println("Common small ring");
			}

			// & binds tighter than &&, so this equals all three conditions joined.
			if(sharedRing2Mask & !s1 && !s2)
			{
				priority = 5;
				if(debug != null)
					debug.println("Common ring with SP2-SP2");
			}
			if(smallSharedRing2 & !s1 && !s2)
			{
				priority = 6;
				if(debug != null)
					debug.println("Common small ring with SP2-SP2");
			}
			if(sharedRing2Mask & aromatic1 & aromatic2 & aromatic3)
			{
				priority = 7;
				if(debug != null)
					debug.println("Common aromatic ring");
			}
			if(smallSharedRing2 & aromatic1 & aromatic2 & aromatic3)
			{
				priority = 8;
				if(debug != null)
					debug.println("Common aromatic small ring");
			}

			result[0] = wishApproach;
			result[1] = priority;
		}
	
		void saveTorsions()
		{
			if(debug != null)
				debug.printBC("Look for torsion info between " + atomNo + " - fragment # " + fragNo);
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom2 = mol.ctab[atomNo][i];

				boolean good2 = true;
				if(OPT_CP_SKIP_NONPLACED_WISHES)
					if(frag.fcmd[todoAtom2] != fragNo)
						good2 = false;
					
				if(good2)
					if(mol.isHybSP2(todoAtom2) || mol.isHybSP3(todoAtom2))
						for(int j = 0; j < mol.ctab[todoAtom2].length; j++)
						{
							int todoAtom = mol.ctab[todoAtom2][j];
							boolean good = true;
	
							if(OPT_CP_SKIP_NONPLACED_WISHES)
								if(frag.fcmd[todoAtom] != fragNo)
									good = false;
	
							if(good)
								if(mol.isHybSP2(todoAtom) || mol.isHybSP3(todoAtom))
									if(todoAtom != atomNo)
										for(int k = 0; k < mol.ctab[todoAtom].length; k++)
										{
											int targetAtom = mol.ctab[todoAtom][k];
											if(targetAtom != atomNo && targetAtom != todoAtom2)
											{
												if(frag.fcmd[targetAtom] == fragNo)
												{
													WishListItem wish = null;
													int [] atg = new int[2];
													classifyTorsion(atomNo, todoAtom2, todoAtom, targetAtom, atg);
													wish = new WishListItem(atomNo, todoAtom2, todoAtom, targetAtom, frag.fcmd[todoAtom2] == fragNo, frag.fcmd[todoAtom] == fragNo, atg[0]);
													wish.priority = atg[1];
													addWithPriority(wish);
													if(debug != null)
													{
														debug.printB("Wish assigned:");
														wish.printout(debug);
													}
												}	
											}
										}
						}
			}
		}

		void saveParticipantTorsions()
		{
			if(debug != null)
				debug.printBC("Look for participant torsion info between " + atomNo + " - fragment # " + fragNo);
			
			for(int i = 0; i < mol.ctab[atomNo].length; i++)
			{
				int todoAtom2 = mol.ctab[atomNo][i];

				if(frag.fcmd[todoAtom2] != fragNo)
					continue;

				for(int j = 0; j < mol.ctab[atomNo].length; j++)
				{
					int todoAtom = mol.ctab[atomNo][j];

					if(frag.fcmd[todoAtom] != fragNo || todoAtom == todoAtom2)
						continue;
	
					for(int k = 0; k < mol.ctab[todoAtom].length; k++)
					{
						int targetAtom = mol.ctab[todoAtom][k];
						if(frag.fcmd[targetAtom] != fragNo || targetAtom == todoAtom2 || targetAtom == atomNo)
							continue;

						WishListItem wish = null;
						int [] atg = new int[2];
						classifyTorsion(todoAtom2, atomNo, todoAtom, targetAtom, atg);
						wish = new WishListItem(todoAtom2, atomNo, todoAtom, targetAtom, atg[0]);
						pwl.add(wish);
						if(debug != null)
						{
							debug.printB("Wish assigned:");
							wish.printout(debug);
						}
					}
				}
			}
		}
	
		public void printout()
		{
			if(debug != null)
			{
				debug.printBC("Wish list");
				for(int i = 0; i < wl.size(); i++) 
					((WishListItem)wl.get(i)).printout(debug);
				
				// pwl may be null, and only this method checks for it.
				if(pwl != null)
				{
					debug.printBC("Participants list");
					for(int i = 0; i < pwl.size(); i++) 
						((WishListItem)pwl.get(i)).printout(debug);
				}
			}
		}

		public int getSize()
		{
			return wl.size();
		}

		public int getPSize()
		{
			return pwl.size();
		}

		/**
		 * Negative indices address pwl: -1 gives pwl item 0 and -2 gives item 1.
		 */
		public WishListItem getWish(int i)
		{
			if(i >= 0)
				return (WishListItem)wl.get(i);
			// pwl: negative indices
			return (WishListItem)pwl.get(-i - 1);
		}

		public WishListItem getPWish(int i)
		{
			return (WishListItem)pwl.get(i);
		}

		public void addWithPriority(WishListItem wish)
		{
			wl.add(wish);
			int lastIdx = wl.size() - 1;

			boolean needFurtherSort = false;
			if(lastIdx > 0)
				needFurtherSort = true;
			
			while(needFurtherSort)
			{
				needFurtherSort = false;
				WishListItem lastFull = getWish(lastIdx);
				WishListItem preLastFull = getWish(lastIdx - 1);
				if(lastFull.type == preLastFull.type)
				{
					if(lastFull.priority > preLastFull.priority)
					{
						WishListItem tmp = lastFull;
						wl.replace(lastIdx, preLastFull);
						wl.replace(lastIdx - 1, tmp);				
						lastIdx--;
						needFurtherSort = lastIdx > 0;
					}
				}
			}
		}
		
	};
	
	/** 
	 * Growable list that stores its elements in chained blocks of basesize elements.
	 */
	public static class myList
	{
		private Object array[] = null;

		private int items = 0;
		private int basesize = 0;

		/**
		 * block size of the list won't be less than 10
		 * @param minCapacity specify the block size
		 */
		public myList (int minCapacity)
		{
			// Sizes below 10 are raised to 10. Each block gets one extra slot for the link to the
			// next block.
			if (minCapacity < 10) minCapacity = 10;
			basesize = minCapacity;
			array = new Object[basesize + 1];

			for(int i = 0; i < array.length; i++)
				array[i] = null;
		}
		
		/**
		 * remove all of the elements from the list
		 */
		public void empty ()
		{
			// Keeps allocated blocks and their contents. Later adds overwrite from position 0.
			items = 0;
		}
		
		/**
		 * insert new element to the end
		 * @param el the value of new element
		 * @return position number of the new element
		 */
		public int add(Object el)
		{
			Object []array = this.array;
			for(int i = items / basesize; i > 0; i--)
			{
				if(array[basesize] == null)
					array[basesize] = new Object[basesize + 1];
				
				array = (Object [])array[basesize];
			}

			array[items % basesize] = el;
			return items++;
		}
    
		/**
		 * pick element at given position
		 * @param n position number of element
		 * @return element at given position or null
		 */
		public Object get(int n)
		{
			if(n < 0) 
				return null;
		
			Object []array = this.array;
			for(int i = n / basesize; i > 0; i--)
				if(array != null)
					array = (Object[])array[basesize];
			
			return (array != null) ? array[n % basesize]: null;
		}
    
		public void swap(int i, int j)
		{
			Object tmp = get(i);
			replace(i, get(j));
			replace(j, tmp);
		}

		/**
		 * A negative position, or one in an unallocated block, only prints a message and leaves
		 * the list unchanged.
		 */
		public void replace(int n, Object el)
		{
			if(n < 0)
			{
				System.err.println("Replace non existing");
				return;
			}
			
			Object []array = this.array;
			for(int i = n / basesize; i > 0; i--)
				if(array != null)
					array = (Object[])array[basesize];

			if(array != null)
				array[n % basesize] = el;
			else
				System.err.println("Replace non existing");
		}

		public int size()
		{
			return items;
		}

	};
}
