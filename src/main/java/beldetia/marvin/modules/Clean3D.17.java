package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

	/**
	 * Shared by every instance and every thread. removeDuplicates_0 polls it between steps and
	 * returns at once when it reports cancelled, leaving compactRemoveds uncalled.
	 */
	public static ProgressTool.ExtendedCanceller cleanCanceller = null;

	public static class FragmentAtomFuseStore {
	   /** This array contains the ids of the fragment atoms used later in eqcheck.*/
	   int[] finalCoordArrayAtoms=null;
	   
	   public static class FinalDescriptorArray {
	   	FinalDescriptor[] fda=null;
	      int valids = -1;
	      
	      public int getn() {
	      	return valids;
	      }
	      
	      /**
	       * Only the first valids entries are read. While valids is still -1, the allocation
	       * throws NegativeArraySizeException, so this needs valids to be set first.
	       */
	      public int[] getSelA() {
	    	 int[] s = new int[valids];
		     for(int i=0;i<valids;i++){
		    	s[i]=fda[i].fn;
		     }
		     return s;
	      }
	      
	      public int[] getSelC() {
	    	 int[] s = new int[valids];
		     for(int i=0;i<valids;i++){
		    	s[i]=fda[i].fs;
		     }
		     return s;
	      }
	      
	      public double[] getDreidingE() {
	    	  double[] d = new double[valids];
	    	  for(int i=0;i<valids;i++){
	    		  d[i]=fda[i].denergy;
	    	  }
	    	  return d;
	      }
	      
	      void swapItems(int a,int b){
	      	FinalDescriptor swap;
	      	swap=fda[a];
	      	fda[a]=fda[b];
	      	fda[b]=swap;
	      }
	      
	      /**
	       * Treats two structures as duplicates when some swap of atoms within the same grinv
	       * group makes their geometry agree. Each structure from index 1 on is compared with
	       * every earlier one, and on a match the later one (ffno) is removed.
	       */
	      void removeDuplicates_0(FragmentAtomFuseStore fafstore, myMolecule molecule, debugPrintout pr, String sourcePath, boolean strict){
	    	  boolean debug = (pr != null && pr.willPrint) ? true:false;
	    	  
	    	  if(debug){
	    	     pr.printBC("Remove duplicate structures");
	    	     pr.incLevel("Set up Grinv groups");
	    	  }
	    		  
	    	  //  Show the fragment (current set)
	    	  if(debug)
	    		  molecule.writeMoleculeApplet(myMolecule.constructMolecule(molecule),pr,null,"Show fragment","msg",null);

	    	  int[] nupdaters = fafstore.getFinalCoordArrayAtoms();
	    	  
	    	  int added;
	    	  int neqgroups = 0;
	    	  // Grinv 'numbers' for the various sets.
	    	  int[] alphaeqgroups = new int[nupdaters.length];
	    	  int[] eqsizes = new int[nupdaters.length];
	    	  
	    	  if(molecule.a!=nupdaters.length)
	    		  System.err.println("Consistency error in removeDuplicates()");
	    	  
	    	  // Group atoms by equal grinv value. When no group matches, j ends equal to the old
	    	  // neqgroups, which is the new group's slot. For example, grinv 5,3,5,7 gives groups
	    	  // 5,3,7 with sizes 2,1,1.
	    	  for(int i=0;i<molecule.a;i++){
	    		  added=0;
	    		  int j;
	    		  for(j=0;j<neqgroups;j++){
	    			  if(alphaeqgroups[j]==molecule.grinv[i]){
	    				  added=1;
	    				  break;
	    			  }
	    		  }
	    		  if(added==1){
	    			  eqsizes[j]++;
	    		  }else{
	    			  neqgroups++;
	    			  eqsizes[j]++;
	    			  alphaeqgroups[j] = molecule.grinv[i];
	    		  }
	    	  }
	    	  
	    	  // Initialize and fill the alpha sets array
	    	  
	    	  int[][]alphaeqgroupsets = new int[neqgroups][];
	    	  
	    	  for(int i=0;i<neqgroups;i++){
	    		  alphaeqgroupsets[i] = new int[eqsizes[i]];
	    		  // Sizes are zeroed here so the next pass can reuse them as fill cursors; they
	    		  // end back at the full sizes.
	    		  eqsizes[i]=0;
	    	  }
	    	  
	    	  for(int i=0;i<molecule.a;i++){
	    		  added=0;
	    		  int j;
	    		  for(j=0;j<neqgroups;j++){
	    			  if(alphaeqgroups[j]==molecule.grinv[i]){
	    				  added=1;
	    				  break;
	    			  }
	    		  }
	    		  if(added==1){
	    			  alphaeqgroupsets[j][eqsizes[j]]=i;
	    			  eqsizes[j]++;
	    		  }else{
	    			  System.err.println("Error in handling grinv groups.");
	    		  }
	    	  }
	    	  
	    	  if(debug){
	    		  pr.printB("Eqgroups before sort");
	    		  pr.Tstart();
	    		  pr.Trow();
	    		  pr.TprintBC("Group#");
	    		  pr.TprintBC("Atoms in group");

	    		  for(int i=0;i<neqgroups;i++){
	    			  pr.Trow();
	    			  pr.TprintBC(""+i);
	    			  String grs = "";
	    			  for(int j=0;j<eqsizes[i];j++){
	    				  grs+=alphaeqgroupsets[i][j] + " ";
	    			  }
	    			  pr.Tprint(grs);
	    		  }
	    		  pr.Tstop();
	    	  }
	    	  
	    	  // Calculate which atom in which eqgroup
	    	  
	    	  int[] atom2group = new int[molecule.a];
	    	  for(int i=0;i<alphaeqgroupsets.length;i++){
	    		  for(int j=0;j<alphaeqgroupsets[i].length;j++)
	    			  atom2group[alphaeqgroupsets[i][j]]=i;
	    	  }

	    	  // Display the atom-eqgroup relation
	    	  
	    	  if(debug){
	    		  pr.printB("Atom to EQgroup association");
	    		  pr.Tstart();
	    		  pr.Trow();
	    		  pr.TprintBC("Atom");
	    		  for(int i=0;i<molecule.a;i++)
	    			  pr.TprintC(""+i);
	    		  pr.Trow();
	    		  pr.TprintBC("EQgroup");
	    		  for(int i=0;i<molecule.a;i++)
	    			  pr.TprintC(""+atom2group[i]);
	    	
	    		  pr.Tstop();
	    	  }

	    	  // Calculate relations between eqgroups
	    	  
	    	  // bit 4: direct bond between eqgroups [a-b]
	    	  // bit 2: atoms with a common neighbour [a-c-b]
	    	  // bit 1: neighbours of the two ends of a bond
	    	  int[][]eqgbond=new int[alphaeqgroupsets.length][alphaeqgroupsets.length];
	    	  
	    	  // Direct bonds 
	    	  
	    	  for(int bn=0;bn<molecule.b;bn++){
	    		  int a1=molecule.bat[0][bn];
	    		  int a2=molecule.bat[1][bn];
	    		  int eqg1 = atom2group[a1];
	    		  int eqg2 = atom2group[a2];

	    		  if(eqg1!=eqg2){
	    			  eqgbond[eqg1][eqg2]|=4;
	    			  eqgbond[eqg2][eqg1]|=4;
	    		  }
	    	  }
	    		  
	    	  // Atoms with a common neighbour
	    	  
	    	  for(int a1=0;a1<molecule.a;a1++){
	    		  // Every pair of neighbours of a1 is linked through a1, so the two groups get bit
	    		  // 2.
	    		  for(int i=0;i<molecule.ctab[a1].length;i++){
	    			  int grp1 = atom2group[molecule.ctab[a1][i]];
	    			  for(int j=i+1;j<molecule.ctab[a1].length;j++){
	    				  int grp2 = atom2group[molecule.ctab[a1][j]];
	    				  if(grp1!=grp2){
	    					  eqgbond[grp1][grp2]|=2;
	    					  eqgbond[grp2][grp1]|=2;
	    				  }
	    			  }
	    		  }
	    	  }
	    	  
	    	  // Neighbours of the two ends of a bond
	    	  
	    	  for(int bn=0;bn<molecule.b;bn++){
	    		  int x = molecule.bat[0][bn];
	    		  int y = molecule.bat[1][bn];
	    		  for(int i=0;i<molecule.ctab[x].length;i++){
	    			  int grp1 = atom2group[molecule.ctab[x][i]];
	    			  for(int j=0;j<molecule.ctab[y].length;j++){
	    				  int grp2 = atom2group[molecule.ctab[y][j]];
	    				  if(grp1!=grp2){
	    					  eqgbond[grp1][grp2]|=1;
	    					  eqgbond[grp2][grp1]|=1;
	    				  }
	    			  }
	    		  }
	    	  }
	    	  
	    	  // Display bond data
	    	  if(debug){
	    	     pr.printB("EQgroups bond matrix");
	    	     pr.Tstart();
	    	     pr.Trow();
	    	     pr.TprintBC("");
	    	     for(int i=0;i<alphaeqgroupsets.length;i++)
	    	    	 pr.TprintC(""+i);
	    	    	 for(int i=0;i<alphaeqgroupsets.length;i++){
	    	    		 pr.Trow();
	    	    		 pr.TprintC(""+i);
	    	    		 for(int j=0;j<alphaeqgroupsets.length;j++)
	    	    			 pr.TprintC(""+eqgbond[i][j]);
	    	    	 }
	    	     pr.Tstop();
	    	  }
	    	  
	    	  // Order eqgroups

	    	  int[] grouporder = new int[alphaeqgroupsets.length];
	    	  
	    	  boolean[] orderedflag = new boolean[alphaeqgroupsets.length];

	    	  int ofno=0;

	    	  // Singular groups first
	    	  for(int i=0;i<alphaeqgroupsets.length;i++){
	    		  orderedflag[i]=false;
	    		  if(alphaeqgroupsets[i].length==1){
	    			  orderedflag[i]=true;
	    			  grouporder[ofno++]=i;
	    		  }
	    	  }

	    	  // Add other groups starting from them and connect on bond path

	    	  while(ofno<alphaeqgroupsets.length){

	    		  // bestbrdi starts at -1, so any unordered group with maxcbond 0 still wins.
	    		  // newpri is therefore always set while groups remain. With no singletons, the
	    		  // smallest group is taken first, and ties keep the lowest index.
	    		  int newpri=-1;
	    		  int besteqgsize=9999;
	    		  int bestbrdi=-1;
	    		  for(int i=0;i<alphaeqgroupsets.length;i++)
	    			  if(orderedflag[i]==false){
	    				  // not yet ordered
	    				  int maxcbond=0;

	    				  // check connection:
	    				  for(int j=0;j<ofno;j++){
	    					  if(eqgbond[i][grouporder[j]]>maxcbond)
	    						  maxcbond = eqgbond[i][grouporder[j]];
	    				  }
	    				  int thiseqgsize = alphaeqgroupsets[i].length;
	    				  // Prefer the strongest link to an already ordered group, then the
	    				  // smaller group, so that mismatches are found with the fewest
	    				  // alternatives tried.
	    				  if(maxcbond>bestbrdi||(maxcbond==bestbrdi&&besteqgsize>thiseqgsize)){
	    					  newpri=i;
	    					  bestbrdi=maxcbond;
	    					  besteqgsize=thiseqgsize;
	    				  }
	    			  }
	    		  orderedflag[newpri]=true;
	    		  grouporder[ofno++]=newpri;
	    	  }

	    	  int[][]myaeqgsets=alphaeqgroupsets;
	    	  int[]mysizs=eqsizes;

	    	  int[][]aeqgroupsets = new int[myaeqgsets.length][];
	    	  int[]eqsizs = new int[eqsizes.length];

	    	  for(int i=0;i<aeqgroupsets.length;i++){
	    		  aeqgroupsets[i]=myaeqgsets[grouporder[i]];
	    		  eqsizs[i]=mysizs[grouporder[i]];}

	    	  if(debug){
	    		  pr.printB("Eqgroups after sort");
	    		  pr.Tstart();
	    		  pr.Trow();
	    		  pr.TprintBC("Group#");
	    		  pr.TprintBC("Atoms in group");

	    		  for(int i=0;i<neqgroups;i++){
	    			  pr.Trow();
	    			  pr.TprintBC(""+i);
	    			  String grs = "";
	    			  for(int j=0;j<eqsizs[i];j++){
	    				  grs+=aeqgroupsets[i][j] + " ";
	    			  }
	    			  pr.Tprint(grs);
	    		  }
	    		  pr.Tstop();
	    		  pr.decLevel();
	    	  }

	    	  // permutation[i][j] is the index within group i of the first structure's atom paired
	    	  // with atom aeqgroupsets[i][j] of the second. The rows are reused and restarted for
	    	  // every compared pair.
	    	  int[][]permutation = new int[neqgroups][];
	    	  for(int i=0;i<neqgroups;i++)
	    		  permutation[i]=new int[eqsizs[i]];

	    	  for(int ffno=1;ffno<valids;ffno++){
	    		  FragmentAtomFinalItem finalItem=null;
	    		  double[][] finalcoords = null;
	    		  for(int ssno=0;ssno<ffno;ssno++){
	    			  if(fda[ffno]!=null&&fda[ssno]!=null){
	    				  // Only structures whose energies differ by less than 10 are compared.
	    				  // Pairs further apart are kept as distinct without any geometric check.
	    				  if(Math.abs(fda[ffno].denergy-fda[ssno].denergy)<10.){
	    					  // The first structure's coordinates are fetched once per ffno and
	    					  // reused for every earlier ssno.
	    					  if(finalItem==null){
	    						  finalItem = fafstore.getFinal(fda[ffno].fn);
	    						  finalcoords = fafstore.getFinalCoordArray3D(finalItem, fda[ffno].fs);
	    					  }
	    					  double[][] finalcoords2= fafstore.getFinalCoordArray3D(fafstore.getFinal(fda[ssno].fn), fda[ssno].fs);
	    					  String newDpath = "Comp: "+ffno+"-"+ssno;
	    					  if(debug)
	    						  pr.incLevel(newDpath);
	    					  int ftrypos=0;
	    					  int strypos=0;
	    					  permutation[ftrypos][strypos]=0;
	    					  // 0: searching, 1: match found, 2: all permutations tried
	    					  int trystatus=0;
	    					  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    						  return; 
	    					  }
	    					  while(trystatus==0){
	    						  // 0: checking, 1: complete permutation accepted, 2: mismatch
	    						  int comparestatus=0;
	    						  while(comparestatus==0){
	    							  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    								  return; 
	    							  }
	    							  if(debug){
	    								  pr.printB("Check permutation at gp="+ftrypos +" gep="+strypos);
	    								  pr.Tstart();
	    								  pr.Trow();
	    								  // Eq. group 
	    								  pr.TprintB("EQgroup #");
	    								  for(int i=0;i<=ftrypos;i++){
	    									  pr.TprintBC((i==ftrypos?strypos+1:permutation[i].length), ""+i);
	    								  }
	    								  // Select 1 from file A
	    								  pr.Trow();
	    								  pr.TprintB("Atom in i");
	    								  for(int i=0;i<=ftrypos;i++){
	    									  for(int j=0;j<(i==ftrypos?strypos+1:permutation[i].length);j++)
	    										  pr.TprintC(""+aeqgroupsets[i][permutation[i][j]]);
	    								  }
	    								  // Different atom from file B
	    								  pr.Trow();
	    								  pr.TprintB("Atom in j");
	    								  for(int i=0;i<permutation.length;i++){
	    									  for(int j=0;j<(i==ftrypos?strypos+1:permutation[i].length);j++)
	    										  pr.TprintC(""+aeqgroupsets[i][j]);
	    								  }
	    								  pr.Tstop();
	    							  }
	    							  // The new pair being tried, checked against every pair
	    							  // already placed in earlier slots.
	    							  int a1i = aeqgroupsets[ftrypos][permutation[ftrypos][strypos]];
	    							  int a1j = aeqgroupsets[ftrypos][strypos];
	    							  boolean positionOK=true;
	    							  for(int i=0;positionOK&&i<=ftrypos;i++){
	    								  for(int j=0;positionOK&&j<(i==ftrypos?strypos:permutation[i].length);j++){
	    									  int a2i = aeqgroupsets[i][permutation[i][j]];
	    									  int a2j = aeqgroupsets[i][j];
	    									  StringBuffer strb= null;
	    									  if(debug && pr.willPrint)
	    										  strb = new StringBuffer();
	    									  if(!isDistancesOK(finalcoords[a1i],finalcoords[a2i],finalcoords2[a1j],finalcoords2[a2j],strict,strb)){
	    										  positionOK=false;
	    										  if(strb!=null)
	    											  pr.println("Mismatch. a1i: " + a1i + " a2i: " + a2i + " a1j: " + a1j + " a2j: " + a2j + " " + strb.toString());
	    									  }
	    								  }
	    							  }
	    							  if(!positionOK){
	    								  comparestatus=2;
	    								  break;
	    							  }
	    							  // Every slot of every group holds a pair whose distances
	    							  // passed, so the full mapping goes to deepCheck.
	    							  if(ftrypos==permutation.length-1&&strypos==permutation[ftrypos].length-1){
	    								  comparestatus=1;
	    								  break;
	    							  }
	    							  // This group is filled, so move to the first slot of the
	    							  // next group.
	    							  if(strypos==permutation[ftrypos].length-1){
	    								  ftrypos++;
	    								  strypos=0;
	    								  permutation[ftrypos][strypos]=0;
	    								  continue;
	    							  }
	    							  strypos++;
	    							  permutation[ftrypos][strypos]=0;
	    							  boolean ok = true;
	    							  // Advance the new slot to the smallest index that earlier
	    							  // slots of the same group do not use. One always exists
	    							  // because strypos is below the group length.
	    							  do{
	    								  ok = true;
	    								  for(int x=0;x<strypos;x++){
	    									  if (permutation[ftrypos][strypos]==permutation[ftrypos][x]){
	    										  ok=false;
	    										  permutation[ftrypos][strypos]++;
	    										  break;
	    									  }
	    								  }
	    							  }while(ok==false);
	    						  }
	    						  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    							  return; 
	    						  }
	    						  if(comparestatus==1){
	    							  if(debug){
	    								  pr.printHR();
	    								  pr.println("Entering deep check");
	    								  pr.println("Permutation table:");
	    								  pr.Tstart();
	    								  pr.Trow();
	    								  // Eq. group 
	    								  pr.TprintB("EQgroup #");
	    								  for(int i=0;i<permutation.length;i++){
	    									  pr.TprintBC((permutation[i].length), ""+i);
	    								  }
	    								  // Select 1 from file A
	    								  pr.Trow();
	    								  pr.TprintB("Atom in i");
	    								  for(int i=0;i<permutation.length;i++){
	    									  for(int j=0;j<permutation[i].length;j++)
	    										  pr.TprintC(""+aeqgroupsets[i][permutation[i][j]]);
	    								  }
	    								  // Different atom from file B
	    								  pr.Trow();
	    								  pr.TprintB("Atom in j");
	    								  for(int i=0;i<permutation.length;i++){
	    									  for(int j=0;j<permutation[i].length;j++)
	    										  pr.TprintC(""+aeqgroupsets[i][j]);
	    								  }
	    								  pr.Tstop();
	    							  }

	    							  // Atoms are renumbered so the first structure uses the
	    							  // second one's numbering. finalcoords1p[k] is then the atom
	    							  // matched to atom k, and deepCheck can compare index by
	    							  // index.
	    							  int[] permu = new int[finalcoords.length];
	    							  for(int i=0;i<permu.length;i++)
	    								  permu[i]=i;
	    							  for(int i=0;i<permutation.length;i++)
	    								  for(int j=0;j<permutation[i].length;j++)
	    									  permu[aeqgroupsets[i][j]]=aeqgroupsets[i][permutation[i][j]];
	    							  double[][]finalcoords1p = new double[finalcoords.length][];
	    							  for(int i=0;i<finalcoords1p.length;i++)
	    								  finalcoords1p[i]=finalcoords[permu[i]];
	    							  
	    							  boolean deepresult = deepCheck(finalcoords1p, finalcoords2, molecule.bat,molecule.ctab,strict,pr);
	    							  if(deepresult){
	    								  trystatus=1;
	    								  break;
	    							  }
	    						  }

	    						  // Step back to the next untried permutation
	    						  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    							  return; 
	    						  }
	    						  // 0: stepping back, 1: nothing left to try, 2: next permutation found
	    						  int backstatus = 0;
	    						  while(backstatus==0){
	    							  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    								  return; 
	    							  }

	    							  // First find next sel. item
	    							  boolean lastSel = true;
	    							  boolean sel = true;
	    							  // Raise the current slot to its next unused index. The last
	    							  // slot of a group has only one choice left, so it is never
	    							  // raised, and the search backs up instead.
	    							  do{
	    								  sel = true;
	    								  lastSel = lastSel&&(strypos<permutation[ftrypos].length-1);
	    								  lastSel = lastSel&&(permutation[ftrypos][strypos]<permutation[ftrypos].length-1);
	    								  if(lastSel){
	    									  permutation[ftrypos][strypos]++;
	    									  for(int x=0;x<strypos;x++){
	    										  if(permutation[ftrypos][x]==permutation[ftrypos][strypos]){
	    											  sel=false;
	    											  break;
	    										  }
	    									  }
	    								  }
	    							  }while(lastSel&&sel==false);
	    							  if(lastSel){
	    								  backstatus=2;
	    								  break;
	    							  }
	    							  // Back at the first slot with nothing left means every
	    							  // mapping was rejected, so the structures are not
	    							  // duplicates.
	    							  if(ftrypos==0&&strypos==0){
	    								  backstatus=1;
	    								  break;
	    							  }
	    							  if(strypos==0){
	    								  ftrypos--;
	    								  strypos =permutation[ftrypos].length-1; 
	    								  continue;
	    							  }else{
	    								  strypos--;									
	    								  continue;
	    							  }
	    						  }
	    						  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    							  return; 
	    						  }
	    						  if(backstatus==1){
	    							  trystatus=2;
	    							  break;
	    						  }
	    					  }
	    					  if(cleanCanceller != null && cleanCanceller.isCancelled()){
	    						  return; 
	    					  }
	    					  if(trystatus==1){
	    						  if(debug){
	    							  pr.printBC(" MATCH");
	    							  newDpath = newDpath+"MATCH, remove "+ffno;
	    						  }
	    						  // Any null entries are skipped by the check above in later
	    						  // comparisons.
	    						  removeStructure(ffno);
	    					  }
	    					  if(debug){
	    						  if(trystatus==1){
	    							  pr.decLevel(newDpath);
	    						  }else{
	    							  pr.decLevel();
	    						  }
	    					  }
	    				  }
	    			  }
	    		  }
	    		  
	    	  }
	    	  if(debug){
	    		  pr.println("End of eqcheck");
	    		  for(int i=0;i<valids;i++)
	    			  pr.println("fda[ " + i + " ] is " + ((fda[i]==null) ? "null" :"not null"));
	    	  }
	    	  
	    	  // Compress out the removeds
	    	  
	    	  compactRemoveds();
	    	  
	     }

	      public void fillProxOK(FragmentAtomFuseStore fafstore,  myMolecule molecule, debugPrintout pr){
	    	  
	    	  // A non-printing printer is dropped, so later code only needs to test for null.
	    	  if(pr!=null)
	    		  if(pr.willPrint==false)
	    			  pr=null;

	    	  if(pr!=null)pr.printB("Fill proximity OK fields");
	    	  
	    	  // Fill array with 1-3 bond data
	    	  
	    	  boolean[][]b13=new boolean[molecule.a][molecule.a];
	    	  
	    	  final int[][] ctab = molecule.getCtab();
	    	  
	    	  // The inner loops include i==j, so b13 also marks each neighbour with itself as well
	    	  // as every pair sharing the neighbour a1.
	    	  for(int a1=0;a1<molecule.a;a1++)
	    		  for(int i=0;i<ctab[a1].length;i++)
	    			  for(int j=0;j<ctab[a1].length;j++)
	    				  b13[ctab[a1][i]][ctab[a1][j]]=true;
	    	  
	    	  for(int i=0;i<valids;i++){
	    		  if(pr!=null) pr.printB("Check: final item: " + fda[i].fn + " sel: " + fda[i].fs);
	    		  // The checks below read molecule.coord, so item i's coordinates must be loaded
	    		  // first.
	    		  fafstore.fillMoleculeFragmentCoordinates(fafstore.getFinal(fda[i].fn),fda[i].fs,molecule);
	    		  boolean rej=false;
	    		  for(int j=0;j<molecule.a;j++){
	    			  for(int k=j+1;k<molecule.a;k++){
	    				if(molecule.bonds[j][k]==-1) {// not a direct bond?
	    					
	    					  double lvx= (double)V.dot(V.minus(molecule.coord[j], molecule.coord[k]));
	    					  // Limits on the value computed above: 1 for a hydrogen–hydrogen
	    					  // pair, 1.5 for a 1-3 pair with exactly one hydrogen, and 2
	    					  // otherwise. The limit>1 test keeps hydrogen–hydrogen 1-3 pairs at
	    					  // 1.
	    					  double limit = 2.;
	    					  
	    					  // allow smaller distance if both are hydrogens
	    					  if(molecule.anum[j]==1&&molecule.anum[k]==1)
	    						  limit=1.;
	    					 
	    					  // limit for 1-3 atoms
	    					  if(b13[j][k]&&limit>1.){
	    						  // and one of them is a hydrogen
	    						  if(molecule.anum[j]==1||molecule.anum[k]==1){
	    							  limit=1.5;
	    						  }
	    					  }
	    					  
	    					  if( lvx < limit ){
	    						  rej=true;
	    						  if(pr!=null)
	    							  if(pr.willPrint)
	    								  pr.printB("Failed: " + j + "-" + k + "; M=" + lvx 
	    										  + " limit=" + limit + " Atoms13=" + b13[j][k]);
	    					  }
	    				  }
	    			  }
	    		  }
	    		  // One pair under its limit is enough to reject the item; the remaining pairs are
	    		  // still checked and printed.
	    		  fda[i].proximityOK=(rej==false);
	    	  }
	      }
	      
	     public void fillStereoOk(FragmentAtomFuseStore fafstore,  myMolecule molf, debugPrintout pr){
	    	  
	    	  if(pr!=null)
	    		  if(pr.willPrint){
	    			  pr.printB("Fill stereoOK and Dreiding energy fields");
	    			  pr.incLevel("Molecule fragment:");
	    			  molf.printout(pr);
	    			  pr.decLevel();
	    			  pr.println("Init force dield");
	    		  }
	    	  // pr must be non-null, because from here on it is used without a check.
	    	  pr.incLevel("Invoke Dreiding constructor");
	    	  // Built once from molf. getEnergy is called after each item's coordinates have been
	    	  // loaded into molf.
	    	  Opt3D.Dreiding dreiding = new Opt3D.Dreiding (molf, pr);
	    	  pr.decLevel();

	    	  for(int i=0;i<valids;i++){
	    		  pr.printB("Check: final item: " + fda[i].fn + " sel: " + fda[i].fs);
	    		  fafstore.fillMoleculeFragmentCoordinates(fafstore.getFinal(fda[i].fn),fda[i].fs,molf);

	    		  pr.incLevel("Check stereo");
	    		  boolean stosta = molf.stereo.checkStereo(new StereoCriteriaList.coordinateQuery(){

					public double[] get(int atomno) {
						return molf.coord[atomno];
					}

					// molf is always a molecule ..
					public boolean isPlaced(int i) {
						// Every atom of molf has coordinates once fillMoleculeFragmentCoordinates
						// has run.
						return true;
					}
	    			  
	    		  },pr); 

	    		  pr.decLevel();
	    		  pr.println("Stereo OK:" + stosta);
	    		  fda[i].stereook=stosta;
	    		  pr.incLevel("Invoke Dreiding energy");
	    		  fda[i].denergy=dreiding.getEnergy();
	    		  pr.decLevel();
	    	  }


	    	  // rank the items on dreiding energy, low energy first

	    		  for(int i=0;i<valids;i++){
	    			  // listpos counts the other items with energy at or below this one, so the
	    			  // lowest energy gets 0. Ties share the higher rank: energies 3,5,5 give
	    			  // listpos 0,2,2, and no item gets 1.
	    			  fda[i].listpos=0;
	    			  for(int j=0;j<valids;j++){
	    				  if(i!=j&&fda[j].denergy<=fda[i].denergy)
	    					  fda[i].listpos++;
	    			  }
	    		  } 

	      }
	}

}

}
