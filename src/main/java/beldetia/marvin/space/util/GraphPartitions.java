package beldetia.marvin.space.util;

import java.util.Arrays;

/**
 * Splits a graph at one edge. adjMat[i] lists the node indices adjacent to node i.
 */
public class GraphPartitions
{
	protected int[][] adjMat=null;
	private boolean[] firstPartition=null;
	private int firstPartitionSize=0;
	private int firstNode,secondNode;

	public GraphPartitions()
	{
	}

	public void setGraph(int[][] mat)
	{
		adjMat=mat;
	}

	/**
	 * Partitions the graph to two components.<br>
	 * <b>Note</b>:
	 *   Partitioning succeeds when the removal of the input edge
	 *   produces two disjoint connected components.
	 * @param n1 a linear index of a node
	 * @param n2 a linear index of a node
	 * @return <code>true</code> if succeeds
	 */
	public boolean partition(int n1, int n2)
	{
		init();
		firstNode=n1;
		secondNode=n2;
		// Succeeds only if a traversal from n1 reaches n2 solely through their direct edge.
		return dfs(n1,n2,0);
	}

	public int[] getFirstPartition()
	{
		// Excludes firstNode itself. Valid only after partition returned true.
		int[] nodes=new int[firstPartitionSize-1];
		int idx=0;
		for(int i=0;i<adjMat.length;i++)
			if(i!=firstNode && firstPartition[i])
				nodes[idx++]=i;
		return nodes;
	}

	public int[] getSecondPartition()
	{
		// n2 is never marked on success, so every unmarked node except n2 forms the second side.
		int[] nodes=new int[adjMat.length-firstPartitionSize-1];
		int idx=0;
		for(int i=0;i<adjMat.length;i++)
			if(i!=secondNode && !firstPartition[i])
				nodes[idx++]=i;
		return nodes;
	}

	/**
	 * DFS implementation.<br>
	 * Terminates when the graph can't be partitioned.
	 */
	private boolean dfs(int n1, int n2, int depth)
	{
		// Reaching n2 at depth above 0 means a second path, so the split fails. Recursion depth
		// can reach the node count.
		if(firstPartition[n1])
			return true;
		firstPartition[n1]=true;
		firstPartitionSize++;
		int[] neighbours=adjMat[n1];
		for(int i=0;i<neighbours.length;i++)
		{
			if(neighbours[i]==n2)
			{
				if(depth!=0)
					return false;
			}
			else
			{
				if(!dfs(neighbours[i],n2,depth+1))
					return false;
			}
		}
		return true;
	}

	private void init()
	{
		alloc();
		Arrays.fill(firstPartition,false);
		firstPartitionSize=0;
	}

	private void alloc()
	{
		// Reuses the array when it is large enough.
		if(firstPartition==null || adjMat.length>firstPartition.length)
			firstPartition=new boolean[adjMat.length];
	}
}
