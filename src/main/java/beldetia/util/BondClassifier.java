/*
 * Marks ring atoms and ring bonds of a graph by depth-first search over the adjacency table
 * returned by CGraph.getCtab. classify resets the buffers, then starts a traversal from each atom
 * not yet visited. A back edge to an atom still on the current path closes a cycle, which is
 * marked along that path. Ring flags, DFS order and each atom's starting DFS index stay in the
 * fields until the next classify.
 */
package beldetia.util;

import beldetia.struc.CGraph;



public class BondClassifier {
    /**
     * Each row lists the neighbour indices of one atom, as traverse reads them.
     */
    protected int[][] ctab = null;
    private int[] path = null;
    private int[] visited = null;
    private boolean[] ringatom = null;
    private boolean[] ringbond = null;
    private int[] dfs = null;
    private int[] root = null;
    private int dfsindex = 0;
    private int dfsroot = 0;
    private int pathlen = 0;

    public BondClassifier() {
        alloc(64);
    }

    /**
     * After classify this equals the number of atoms, since every atom is visited exactly once.
     */
    public int getAtomCount() { return dfsindex; }
    
    public boolean isRingAtom(int a) { return ringatom[a]; }

    public boolean isRingBond(int a, int b) {
        return ringbond[getBondIndex(a, b)];
    }
    
    public int getAtomIndex(int dfsIndex) {
        return dfs[dfsIndex];
    }
    
    public int getRootDFS(int a) { return root[a]; }
    
    public void classify(CGraph cg) {
        ctab = cg.getCtab();
        alloc(ctab.length);

        for (int i=0; i<ctab.length; i++)
            if (visited[i] == 0) {
                dfsroot = dfsindex;
                traverse(i);
            }
    }

    /**
     * visited holds 0 for unseen, 1 for on the current path and 2 for finished; reaching a state-1
     * atom is a back edge that closes a ring.
     */
    private void traverse(int v) {
        if (visited[v] == 2)
            return;
        if (visited[v] == 1) {
            setRing(v);
            return;
        }
        visited[v] = 1;
        root[v] = dfsroot;
        dfs[dfsindex++] = v;

        path[pathlen++] = v;

        // The edge back to the previous path atom is skipped so that a plain bond is not taken as
        // a two-atom ring; a repeated neighbour entry equal to that atom is skipped too.
        int ppv = (pathlen>=2) ? path[pathlen-2] : -1;
        int e = ctab[v].length;

        for (int i=0; i<e; i++) {
            int w = ctab[v][i];

            if (ppv != w) {
                traverse(w);
            }
        }

        visited[v] = 2;
        --pathlen;
    }

    private void setRing(int w) {
        int u = w;
        // Walks back from the path's end to w; for path 0,1,2,3 with a back edge from 3 to 1, it
        // marks bonds 1-3, 3-2 and 2-1 and atoms 3, 2 and 1.
        for (int i=pathlen-1; path[i]!=w; --i) {
            ringbond[getBondIndex(u, path[i])] = true;
            ringatom[path[i]] = true;
            u = path[i];
        }
        ringatom[w] = true;
        ringbond[getBondIndex(u, w)] = true;
    }

    /**
     * Triangular index for an unordered pair, so (3,1) and (1,3) both give 3*2/2+1 = 4.
     */
    private int getBondIndex(int a, int b) {
        return (a>b) ? a*(a-1)/2+b : b*(b-1)/2+a;
    }

    /**
     * Capacity doubles from the current length (or 1) until it reaches size, so buffers only grow;
     * ringbond gets one slot per atom pair. Every call clears all traversal state.
     */
    private void alloc(int size) {
        int s = (visited!=null)? visited.length : 1;
        while (s<size)
            s <<= 1;
        if (visited==null || s>visited.length) {
            visited = new int[s];
            path = new int[s];
            dfs = new int[s];
            root = new int[s];    
            ringatom = new boolean[s];
            ringbond = new boolean[s*(s-1)/2];
        }
        for (int i=0; i<visited.length; i++) {
            visited[i] = 0;
        }
        for (int i=0; i<dfs.length; i++) {
            dfs[i] = -1;
        }
        for (int i=0; i<ringatom.length; i++) {
            ringatom[i] = false;
        }
        for (int i=0; i<ringbond.length; i++) {
            ringbond[i] = false;
        }
        dfsindex = 0;
        pathlen = 0;
    }
}
