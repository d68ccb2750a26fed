package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.Serializable;

public class Clean3D extends MarvinModule implements CallbackIface {

	/** Debug printout. */
	debugPrintout debug = new debugPrintout();

	/**
	 * callback to get grinvcc and also gethelpstring
	 */
	public Object callback(String key, Object inmol) {
		if (key.equals("calcConformers")) {
			return Clean3D.calcConformers((Molecule)inmol);
		}
		// Stores the molecule's current grinvCC as the valid one, so a later calcConformers
		// accepts the cache again. This key always returns null.
		if (key.equals("refillgrinvcc")) {
			Molecule mol=(Molecule) inmol;
			Object po=mol.getPropertyObject("conformerinfo");
			if (po!=null && ConformerInfo.class.isInstance(po)) {
				ConformerInfo ci=(ConformerInfo) po;
				//Set new molecule grinvcc as lastGrinvCC!!!
				ci.setLastGrinvCC(mol);
			}
		} else if (key.equals("gethelpstring")) {
			return getHelpMessage(new CleanParams());
		} else if (key.equals("getgrinvcc")) {
			Molecule mol=(Molecule) inmol;
			Object po=mol.getPropertyObject("conformerinfo");
			if (po!=null && ConformerInfo.class.isInstance(po)) {
				ConformerInfo ci=(ConformerInfo) po;
				// Returns null, not a value, when no ConformerInfo is attached.
				return new Long(ci.getLastGrinvCC());
			}
		}
		return null;
	}

	public static void invalidateConformerInfo(Molecule mol) {
		mol.setPropertyObject("conformerinfo",null);
		mol.setPropertyObject("conformerinfoenergy",null);
		mol.setPropertyObject("conformerinfogrinvcc",null);
	}

	/**
	 * Returns cached conformers only while the molecule's grinvCC equals the one stored with its
	 * ConformerInfo. On a mismatch, all three conformer properties are cleared and null is
	 * returned, so the caller must recompute. Null is also returned when no ConformerInfo is
	 * attached.
	 */
	public static Molecule[] calcConformers(Molecule mol) {
		Object po=mol.getPropertyObject("conformerinfo");
		if (po!=null && ConformerInfo.class.isInstance(po)) {
			ConformerInfo ci=(ConformerInfo) po;
			//Check grinvcc!
			if (mol.getGrinvCC()!=ci.lastGrinvCC) {
				invalidateConformerInfo(mol);
				return null;
			}
			Molecule[] ret=new Molecule[ci.validConformers];
			//Construct conformers!
			for (int i=0;i<ci.validConformers;i++) {
				Molecule m;
				// Each conformer clones the whole document when there is one, so it keeps its
				// document context; a bare molecule is cloned only when it has no document.
				MDocument doc=mol.getDocument();
				if (doc!=null) {
					doc=(MDocument)doc.clone();
					m=(Molecule)doc.getMainMoleculeGraph();
				} else {
					m=(Molecule)mol.clone();
				}
				//Set score
				if (ci.energy!=null && ci.energy.length>=ci.validConformers) {
					m.setPropertyObject("conformerinfoenergy",new Double(ci.energy[i]));
				}
				//Set coordinates
				for (int j=0;j<ci.validAtoms && j<m.getAtomCount();j++) {
					MolAtom a=m.getAtom(j);
					a.setX(ci.coordinates[i][j][0]);
					a.setY(ci.coordinates[i][j][1]);
					a.setZ(ci.coordinates[i][j][2]);
				}
				//Place fragments!
				Clean3D.placeFragments(m.findFrags(),m);
				m.setDim(3);
				ret[i]=m;
			}

			return ret;

		}
		return null;
	}

	/** Tracer of the nested task levels of the algorithm.
	 *
	 * The tracer works with the concept of a <i>chain</i> of levels.
	 * At top level, the chain's size is 1, and the tracer <i>cursor</i> pointer (chainp) points to the top level.
	 *
	 * Whenever the program flow in the algorithm "sinks" one level deeper, alas when it enters a sub-procedure, the
	 * chain's length should be incremented by calling incDetail() (chainp is incremented). Whenever a level is
	 * exited from, the tracer's decDetail() method should be called (chainp is decremented).
	 *
	 * Each level of the chain can be blind or non-blind. Every level opened below a blind level stays blind.
	 * Each task-related event is given an integer ID. Task IDs can be added to a <i>newLevelOpen</i> selector, which is a table of
	 * "allowed" ID-s. If an <i>incDetail(taskID)</i> is called to increase the chain's depth, and taskID is not APPROVED by the newLevelOpen selector,
	 * then the new level stays blind.
	 *
	 * changeTaskID(int taskID) updates the show flags of the actual non-blind chain element
	 * at places where the current task might have changed.
	 *
	 * The method, getNodeID(), returns the id of the actual node. Two calls to getNodeID() will return
	 * the same value, if both calls are made within the same chain element.
	 *
	 * A chain element's show flags (ms_show property) are determined by the showStackTraces flag and the
	 * showVisualisations and enablePrintouts selectors of the tracer in incDetail() and changeTaskID().
	 *
	 * @see Tracer.DetailDesc
	 * @see Tracer.Select
	 */
	public static class Tracer {
		DetailDesc[] chain=null;
		int chainp=-1;
		static final int INITIAL_CHAIN_ELEMENTS=20;

		int nextNodeID=0;
		boolean showStackTraces=false;
		/** Restricts opening an deeper level by the IDs of the tasks. */
		Select newLevelOpen=null;
		/** Select allowed ID values for enabling/disabling printouts. */
		Select enablePrintouts=null;
		/** Select allowed ID values for enabling/disabling visualisations. */
		Select showVisualisations=null;

		debugPrintout legacyDebug=null;
		/**
		 * Returns null when the current level is blind or has messages switched off. Callers must
		 * test for null before printing.
		 */
		public debugPrintout getDebug() {
			if (chain[chainp].blind) return null;
			if (!chain[chainp].getMsgShowState()) return null;
			return legacyDebug;
		}

		/**
		 * Extensive debugging mode.
		 */
		boolean doExtensiveDebug=false;

		/**
		 * Starts with the root at index 0, non-blind and showing messages only, with node ID 0.
		 * Every other slot starts blind.
		 */
		public Tracer() {
			chain=new DetailDesc[INITIAL_CHAIN_ELEMENTS];
			for (int i=0;i<chain.length;i++) chain[i]=new DetailDesc(-1);
			chainp=0;
			chain[0].reset(nextNodeID++);
			chain[0].incLabel="Tracer root";
			chain[0].blind=false;
			chain[0].ms_show=DetailDesc.MS_SHOW_MSG;
		}

		public void setLegacyDebugPrinter(debugPrintout adebug) {
			legacyDebug=adebug;
		}

		/**
		 * Grows the array to cp+20 slots, or reuses slot cp with a new node ID and blind state.
		 */
		void touch(int cp,int newNodeID) {
			if (chain.length<=cp) {
				DetailDesc[] newchain=new DetailDesc[cp+INITIAL_CHAIN_ELEMENTS];
				for (int i=0;i<chain.length;i++) newchain[i]=chain[i];
				chain=newchain;
				chain[cp]=new DetailDesc(newNodeID);
			} else {
				chain[cp].reset(newNodeID);
			}
		}

		public void printout(debugPrintout pout) {
			if (pout==null || !pout.willPrint) return;
			pout.incLevel("State of tracer");
			pout.println("Chainp="+chainp);
			pout.printHR();
			for (int i=0;i<=chainp;i++) {
				pout.printB("Chain element "+i);
				pout.println("blind: "+chain[i].blind);
				pout.println("ms_show: "+chain[i].ms_show);
				pout.println("getMsgShowState: "+chain[i].getMsgShowState());
				pout.println("getVisualisationsState: "+chain[i].getVisualisationsState());
			}
			pout.printHR();
			pout.printB("newLevelOpen selector");
			newLevelOpen.printout(pout);
			pout.printHR();
			pout.printB("showVisualisations selector");
			showVisualisations.printout(pout);
			pout.printHR();
			pout.printB("enablePrintouts selector");
			enablePrintouts.printout(pout);
			pout.decLevel();
		}

		/**
		 * Increases the chain and increases the cursor.
		 *
		 * If the actual chain element is blind, the new chain element stays blind,
		 * and the member returns with FALSE.
		 * If the desired task ID is <b>not</b> allowed within the <i>newLevelOpen</i> selector,
		 * the new chain element stays blind as well, and the member returns with FALSE.
		 * Otherwise the new chain element is set NON-blind, the show statuses of its
		 * <i>MS_SHOW..</i> attributes are constructed, and TRUE is returned.
		 *
		 * @param taskID Procedure IDs can be used to decide
		 * whether a new chain element should be opened or not.
		 * @param taskID_param optional parameter of the task, -1 if none
		 * @return TRUE if the new chain element was set non-blind,
		 * FALSE otherwise.
		 * @see #decDetail(int)
		 */
		public boolean incDetail(int taskID,int taskID_param) {
			// The child slot is reset to blind with a fresh node ID before the parent's blindness
			// is read. Every call consumes a node ID, even one that ends up blind.
			touch(chainp+1,nextNodeID++);
			//a blind parent keeps the new level blind
			boolean blind=chain[chainp].blind;
			// The cursor advances even when the new level stays blind. Every incDetail therefore
			// needs a matching decDetail, whatever it returned.
			chainp++;
			if (blind) return false;
			if (newLevelOpen==null || newLevelOpen.isAllowed(chain,chainp,taskID,taskID_param)) {
				chain[chainp].setNonBlind();
				// Error reports are always enabled on a non-blind level. Messages and
				// visualisations depend on their selectors, and a null selector allows everything.
				chain[chainp].ms_show=
					(showStackTraces ? chain[chainp].MS_SHOW_STACKTRACE : 0) |
					(showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskID_param) ? chain[chainp].MS_SHOW_VISUALISATION : 0) |
					(enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskID_param) ? chain[chainp].MS_SHOW_MSG : 0)
					|chain[chainp].MS_SHOW_ERROR_REPORT;
				if (legacyDebug!=null && legacyDebug.willPrint) {
					String tdesc="incDetail";
					if (taskID!=-1) {
						tdesc+=" to ID "+taskID+" ";
						String descstr=TIDS.getTaskDesc(taskID);
						if (descstr!=null) tdesc+="("+descstr+")";
						if (taskID_param!=-1) tdesc+=" param: "+taskID_param;
					}
					legacyDebug.print("<img border=1 width=30 height=15 src=\"../../incDetail.gif\" title=\""+tdesc+"\"> ");
				}
				return true;
			} else {
				//If parent was non-blind, and the newlevelopen check has turned out negative, then the new level stays blind
				if (legacyDebug!=null) {
					String tdesc="incDetail";
					if (taskID!=-1) {
						tdesc+=" to ID "+taskID+" ";
						String descstr=TIDS.getTaskDesc(taskID);
						if (descstr!=null) tdesc+="("+descstr+")";
						if (taskID_param!=-1) tdesc+=" param: "+taskID_param;
					}
					legacyDebug.println("<img border=1 width=30 height=15 src=\"../../incDetail-notFollow.gif\" title=\""+tdesc+"\"> . . . . . . ");
				}
				return false;
			}
		}
		public void changeTaskID(int taskID,int taskID_param) {
			//If the parent was not blind and this is also not blind
			if ((chainp==0 || !chain[chainp-1].blind) && !chain[chainp].blind) {
				boolean vis=(showVisualisations==null || showVisualisations.isAllowed(chain,chainp,taskID,taskID_param));
				boolean msg=(enablePrintouts==null || enablePrintouts.isAllowed(chain,chainp,taskID,taskID_param));
				chain[chainp].ms_show=
					(showStackTraces ? chain[chainp].MS_SHOW_STACKTRACE : 0)
					|(vis ? chain[chainp].MS_SHOW_VISUALISATION : 0)
					|(msg ? chain[chainp].MS_SHOW_MSG : 0)
					|chain[chainp].MS_SHOW_ERROR_REPORT;
				if (legacyDebug!=null && legacyDebug.willPrint) {
					String tdesc="change task";
					if (taskID!=-1) {
						tdesc+=" to ID "+taskID+" ";
						String descstr=TIDS.getTaskDesc(taskID);
						if (descstr!=null) tdesc+="("+descstr+")";
						if (taskID_param!=-1) tdesc+=" param: "+taskID_param;
					}
					legacyDebug.println("<img border=1 width=30 height=15 src=\"../../switchTask.gif\" title=\""+tdesc+"\"> ");
				}
			}
		}
		public void changeTaskID(int taskID) {
			changeTaskID(taskID,-1);
		}

		/**
		 * Decreases the chain and decreases the cursor.
		 *
		 * Processes the <i>closeLevel()</i> method of the chain element
		 * associated with the closed level, and processes the <i>arriveBack()</i>
		 * method of the parent chain element.
		 *
		 * @param nodeID if specified, then the member leaves levels
		 * until the desired node is reached. Reports an error if it reaches the top of the stack before this.
		 * @see DetailDesc
		 * @see DetailDesc#closeLevel()
		 * @see DetailDesc#arriveBack()
		 */
		public void decDetail(int nodeID) {
			// Closes levels until the element with this node ID is current. That element itself
			// stays open. Reaching the root first reports an error and stops there.
			if (nodeID!=-1) {
				while (chainp>=0 && chain[chainp].nodeID!=nodeID) {
					if (chainp==0) {reportError(0,"Tried to close top level");return;}
					chain[chainp--].closeLevel();
					chain[chainp].arriveBack();
				}
			} else {
				// The root at index 0 is never closed.
				if (chainp<=0) {reportError(0,"Tried to close top level");return;}
				// Under a blind parent, the level is popped without closeLevel or arriveBack, so
				// those hooks run only for traced levels.
				if (chain[chainp-1].blind) {
					chainp--;
				} else {
					chain[chainp--].closeLevel();
					chain[chainp].arriveBack();
				}
			}
		}

		public boolean incDetail() {return incDetail(-1,-1);}
		public boolean incDetail(int Task_ID) {return incDetail(Task_ID,-1);}
		public void decDetail() {decDetail(-1);}

		public int getNodeID() {
			return chain[chainp].nodeID;
		}

		public debugPrintout switchDebug(debugPrintout on,debugPrintout off) {
			if (getMsgShowState()) return on;else return off;
		}

		public boolean isBlind() {
			return chain[chainp].blind;
		}

		/**
		 * Returns the actual status of the visualisations flag.
		 *
		 * This flag determines whether visualisation output routines
		 * should actually be run, or not.
		 *
		 * As this method returns the value of the visualisations flag
		 * set in the actual chain element, the state of this flag is determined
		 * by the showVisualisations selector's data in an incDetail() or changeTaskID() call.
		 *
		 * @return TRUE iff the actual process of the actual chain element should be reporting its state visually
		 */
		public boolean getVisualisationState() {
			return chain[chainp].getVisualisationsState();
		}

		/**
		 * Returns the actual status of the message printout flag.
		 *
		 * This flag determines whether print routines should actually be called.
		 *
		 * As this method returns the value of the message printouts flag
		 * set in the actual chain element, the state of this flag is determined
		 * by the enablePrintouts selector's data in an incDetail() or changeTaskID() call.
		 *
		 * @return TRUE iff the actual process of the actual chain element should be reporting its state via printouts
		 * @see #getDebug
		 */
		public boolean getMsgShowState() {
			return chain[chainp].getMsgShowState();
		}

		/**
		 * Sets the label of the actual chain element.
		 *
		 * Applied only if the actual chain element is non-blind.
		 */
		public void detailLabel(String str) {
			if (!chain[chainp].blind) chain[chainp].incLabel=str;
		}

		public void println(String str) {
			chain[chainp].println(str);
		}

		public void reportError(int severity,String message) {
			System.err.println("Error message: "+message);
			debugPrintout pout=getDebug();
			if (pout!=null && pout.willPrint) pout.print(
					"<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n"+
					"  <TR><TD><img border=1 width=30 height=15 src=\"../../reportError.gif\" title=\"Error reported: "+message+
						" Severity="+severity+"\">"+
						"</TD>\n"+
					"  <TD width=100%>("+severity+") "+message+"</TD></TR>\n"+
					"</TABLE>");
		}

		public static class TIDS {
			public static final int MODFUNC=1;
			public static final int STARTCLEAN=2;
			public static final int MAKECOORD=3;
			public static final int MAKECOORDS_STEPDONE=4;
			public static final int FUSESTEP=5;
			public static final int FUSE_STARTPLACE=6;
			public static final int FUSE_START_SELECTION=7;

			public static String getTaskDesc(int taskID) {
				switch (taskID) {
				case MODFUNC:
					return "modfunc()";
				case STARTCLEAN:
					return "startClean()";
				case MAKECOORD:
					return "makeCoord()";
				case MAKECOORDS_STEPDONE:
					return "inside makeCoord() step done";
				case FUSESTEP:
					return "fuse step";
				case FUSE_STARTPLACE:
					return "start placement";
				case FUSE_START_SELECTION:
					return "start selection";
				default:
					return null;
				}
			}
		}

		/** Selected Task IDs coupled with an optional parameter.
		 */
		public static class Select {
			/** Levels at this depth or deeper are not allowed */
			public int maxDepth=0;
			public int[] allowedTaskIDs=null;
			public int[] allowedTaskParams=null;
			public int allowedTaskIDcount=0;
			public Select(int cap) {
				allowedTaskIDs=new int[cap];
				allowedTaskParams=new int[cap];
			}
			/**
			 * Grows both arrays together so IDs and params stay paired by index.
			 */
			void touch(int num) {
				if (allowedTaskIDs.length<=num) {
					int[] n1=new int[num*2];
					int[] n2=new int[num*2];
					for (int i=0;i<allowedTaskIDs.length;i++) {
						n1[i]=allowedTaskIDs[i];
						n2[i]=allowedTaskParams[i];
					}
					allowedTaskIDs=n1;
					allowedTaskParams=n2;
				}
			}
			public void add(int ID, int param) {
				touch(allowedTaskIDcount);
				allowedTaskIDs[allowedTaskIDcount]=ID;
				allowedTaskParams[allowedTaskIDcount]=param;
				allowedTaskIDcount++;
			}
			public void add(int ID) {
				add(ID,-1);
			}

			public void printout(debugPrintout pout) {
				pout.println("Max depth: "+maxDepth);
				pout.println("Allowed id count: "+allowedTaskIDcount);
				for (int i=0;i<allowedTaskIDcount;i++) {
					String line="ID"+i+" "+allowedTaskIDs[i]+" ("+TIDS.getTaskDesc(allowedTaskIDs[i])+")";
					if (allowedTaskParams!=null) pout.println(line+" param: "+allowedTaskParams[i]);
				}
			}

			/**
			 * Returns TRUE if the given ID must be approved as permitted operation.
			 *
			 * At first, an initial depth check is performed. If the passed depth is equal to, or deeper than the
			 * maxDepth parameter of the select object, this function will return false. If the allowed
			 * task ID list is empty, the function returns TRUE. Otherwise, if the given task ID (with a matching
			 * param, or with param -1 in the list) is not found among the <i>allowedTaskIDs</i> list of the
			 * select object, the function returns FALSE, and TRUE if it is found.
			 *
			 * @param chain The tracer chain the actual request data is based on
			 * @param depth The pointer of the actual operation in the processed chain
			 * @param ID The task ID of the request
			 * @param param The task param of the request
			 * @see DetailDesc
			 * @see Tracer#incDetail(int, int)
			 */
			boolean isAllowed(DetailDesc[] chain,int depth,int ID,int param) {
				// The depth check comes first. The default maxDepth of 0 rejects every level,
				// since incDetail passes a depth of 1 or more. With maxDepth 3, only depths 1 and
				// 2 pass.
				if (maxDepth<=depth) return false;
				// An empty ID list allows every task. An entry whose param is -1 matches any param
				// for that ID.
				if (allowedTaskIDcount>0) {
					for (int i=0;i<allowedTaskIDcount;i++) {
						if (allowedTaskIDs[i]==ID &&
							(allowedTaskParams==null || allowedTaskParams[i]==-1 ||
							 allowedTaskParams[i]==param) ) return true;
					}
				} else return true;
				return false;
			}
		}

		/**
		 * Each chain element corresponds to one execution level of the algorithm.
		 *
		 * @see #closeLevel()
		 * @see #arriveBack()
		 */
		public static class DetailDesc {

			/** Task ID of the chain element. */
			public int taskID=-1;
			/** Unique identification number of chain object. */
			public int nodeID=-1;
			public int iParam=-1;

			boolean blind=true;

			/**
			 * Bit flags 1, 2, 4 and 8, combined with OR in ms_show.
			 */
			public static final int MS_SHOW_MSG=1;
			public static final int MS_SHOW_STACKTRACE=1*2;
			public static final int MS_SHOW_ERROR_REPORT=1*2*2;
			public static final int MS_SHOW_VISUALISATION=1*2*2*2;

			/** Stores the status of the message showing flags */
			public int ms_show=0;

			/** Optional descriptive string of the chain element. */
			public String incLabel=null;

			public DetailDesc(int nodeID) {
				blind=true;
				this.nodeID=nodeID;
			}
			public void reset(int nodeID) {
				blind=true;
				this.nodeID=nodeID;
			}
			public void println(String str) {
			}
			public void setNonBlind() {
				blind=false;
			}
			/**
			 * Only adds flags and never clears them; incDetail and changeTaskID overwrite ms_show
			 * as a whole.
			 */
			public void setMsgShowStatus(int mstate) {
				ms_show|=mstate;
			}
			public void closeLevel() {
			}

			/** Child levels call this method upon "returning" to the parent level. */
			public void arriveBack() {
			}

			/** Returns the visualisation state of this chain element, FALSE if it is blind. */
			public boolean getVisualisationsState() {
				// A blind element reports false regardless of its ms_show bits.
				if (!blind) return (ms_show&MS_SHOW_VISUALISATION)!=0;else return false;
			}

			public boolean getMsgShowState() {
				if (!blind) return (ms_show&MS_SHOW_MSG)!=0;else return false;
			}
		}


	}



	public static class CleanCheck {


		/** Log of the build steps, stored in a directed graph of nodes and edges
		 * with typed properties.
		 *
		 * It is the responsibility of the user to know which edge adds to which node.
		 */
		public static class BuildParamLog implements Serializable {
			/**
			 * Kept fixed so serialized logs stay readable while the class shape is unchanged.
			 */
			static final long serialVersionUID=-582320810599834827L;
			/** Stores the nodes and the place RICT calls */
			public LDAG dagstore=null;
			public static final int PROP_STEPNO=0;
			public static final int PROP_TYPE=1;
			public static final int PROP_TYPE_FRAGCONFID=0;
			public static final int PROP_TYPE_FINALID=1;
			public static final int PROP_ID=2;
			public static final int PROP_ENERGY=3;

			public static final int EPROP_TYPE=0;
			public static final int EPROP_TYPE_CONFCONFID=0;
			public static final int EPROP_TYPE_PLACETRIANGID=1;
			public static final int EPROP_TYPE_OPTIMIZATIONID=2;
			public static final int EPROP_TYPE_PLACERICTID=3;
			public static final int EPROP_TYPE_MERGETOSTOREID=4;
			public static final int EPROP_RICT_DESCRIPTOR=1;
			public static final int EPROP_OPT_BEFORE=1;
			public static final int EPROP_OPT_AFTER=2;

			public int getNodeType(int node) {
				return ((Integer) dagstore.getNodeProperty(node,PROP_TYPE)).intValue();
			}
			public int getEdgeType(int edge) {
				return ((Integer) dagstore.getEdgeProperty(edge,EPROP_TYPE)).intValue();
			}
			public int getNodeID(int node) {
				return ((Integer) dagstore.getNodeProperty(node,PROP_ID)).intValue();
			}
			public int getNodeStep(int node) {
				return ((Integer) dagstore.getNodeProperty(node,PROP_STEPNO)).intValue();
			}
			public FragmentAtomFuseItem.RICTdescItem getEdgeRICTdesc(int edge) {
				return (FragmentAtomFuseItem.RICTdescItem) dagstore.getEdgeProperty(edge,EPROP_RICT_DESCRIPTOR);
			}
			/**
			 * Fully evaluate the parameter log from a single endpoint.
			 */
			public pstore evalParamLog() {
				// Walks backwards from one end node. At each node it merges that node, the best
				// edges of all nodes in the same step, and the first entering edge that is not a
				// conformer edge. It then continues from that edge's source, and the walk ends at
				// a node with no such edge.
				pstore ret=new pstore();
				//Find a starting node: a fragment conformer node with ID 0 and the highest step value
				int selStep=-1;
				int selFin=0;
				int[][] BCLIST=dagstore.getBCLIST();
				for (int i=0;i<dagstore.getNodes();i++) {
					if (getNodeType(i)==PROP_TYPE_FRAGCONFID) {
						int step=getNodeStep(i);
						int id=getNodeID(i);
						if (id==0 && selStep<step) {
							selStep=step;selFin=i;
						}
					}
				}
				int n=selFin;
				while (n!=-1) {
					int id=getNodeID(n);
					switch (getNodeType(n)) {
					case CleanCheck.BuildParamLog.PROP_TYPE_FRAGCONFID:
						ret.mergeConfNode(id);break;
					case CleanCheck.BuildParamLog.PROP_TYPE_FINALID:
						//Skipped if the first edge is an optimization
						if (getEdgeType(BCLIST[n][0])!=CleanCheck.BuildParamLog.EPROP_TYPE_OPTIMIZATIONID) {
							ret.mergeFinNode(id);
						}
					}
					//Find the first entering edge that is not a conformer edge
					int actedge=-1;
					for (int j=0;j<BCLIST[n].length;j++) {
						int e=BCLIST[n][j];
						if (((Integer) dagstore.getEdgeProperty(e,CleanCheck.BuildParamLog.EPROP_TYPE)).intValue()!=CleanCheck.BuildParamLog.EPROP_TYPE_CONFCONFID) {
							actedge=e;
							break;
						}
					}
					if (actedge!=-1) {
						int stepno=getNodeStep(n);

						//Retrieve all nodes from the same step and merge edge logs
						int[] keys={CleanCheck.BuildParamLog.PROP_STEPNO};
						Object[] vals={new Integer(stepno)};
						int[] snodes=dagstore.queryAllNodes(keys,vals);
						// The best-edge state is reset once per visited step, so best values never
						// carry over between steps.
						ret.initBest();
						for (int j=0;j<snodes.length;j++) {
							for (int k=0;k<BCLIST[snodes[j]].length;k++) {
								int e=BCLIST[snodes[j]][k];
								switch (getEdgeType(e)) {
								case BuildParamLog.EPROP_TYPE_OPTIMIZATIONID:
									ret.mergeBestOPTedge((FragmentAtomFuseStore.FinalDescriptor)dagstore.getEdgeProperty(e,BuildParamLog.EPROP_OPT_BEFORE),null);
									break;
								case BuildParamLog.EPROP_TYPE_PLACERICTID:
									ret.mergeBestRICTedge(getEdgeRICTdesc(e));
									break;
								}
							}
						}
					}
					// Cleared first so the walk stops unless a non-conformer entering edge was
					// found.
					n=-1;
					//Merge edges if any
					if (actedge!=-1) {
						switch (getEdgeType(actedge)) {
						case BuildParamLog.EPROP_TYPE_OPTIMIZATIONID:
							ret.mergeOPTedge((FragmentAtomFuseStore.FinalDescriptor)dagstore.getEdgeProperty(actedge,BuildParamLog.EPROP_OPT_BEFORE),null);
							break;
						case BuildParamLog.EPROP_TYPE_PLACERICTID:
							ret.mergeRICTedge(getEdgeRICTdesc((int) actedge));
							break;
						}
						//Continue from the source node of the edge
						int n2=dagstore.getEdgeSrc(actedge);
						n=n2;
					}

				}
				return ret;
			}
			public BuildParamLog(int expsize) {
				// Sizes the store at 200 per unit of expsize. For example, expsize 3 gives 600
				// nodes and 600 edges.
				int nodes=expsize*200;
				int edges=nodes;
				dagstore=new LDAG(nodes,nodes,edges);
			}
			public void initFromFragmentStore(int frag,FragmentStore fstore) {
				//Make nodes, as many as conformers
				dagstore.empty();
				int conf=fstore.getConformerCount(frag);
				for (int i=0;i<conf;i++) {
					int n=dagstore.addNode(4);
					dagstore.addNodeProperty(n,PROP_STEPNO,new Integer(frag));
					dagstore.addNodeProperty(n,PROP_TYPE,new Integer(PROP_TYPE_FRAGCONFID));
					dagstore.addNodeProperty(n,PROP_ID,new Integer(i));
					dagstore.addNodeProperty(n,PROP_ENERGY,new Double(0));
				}
			}
		}
	}
}
