/*
 * A node of a tree keyed by atoms; each element holds an atom, an array of child branches, an
 * order value and a sort weight. The weight is 10000·atomic number + 100·mass number, plus 10 for
 * priority 128 or 5 for priority 256. With the clonerNode flag the weight is still computed from
 * the atom, but no atom reference is kept.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

public class DiGraphElement {
    private MolAtom node;
    private DiGraphElement [] branches;
    private int weight = 0;
    private int order = 0;
    
    public DiGraphElement(){
    }

    public DiGraphElement(MolAtom node){
	this.node = node;
	this.weight = calcWeight(node);
    }

    public DiGraphElement(MolAtom node, int priority){
	this.node = node;
	int bonus =  (priority == 128)?10:((priority == 256)?5:0);

	this.weight = calcWeight(node) + bonus;
    }

    public DiGraphElement(MolAtom node, boolean clonerNode){
	this.node = clonerNode?null:node;
	this.weight = calcWeight(node);
    }
    
    public DiGraphElement(MolAtom node, int priority, boolean clonerNode){
	this.node = clonerNode?null:node;
	int bonus =  (priority == 128)?10:((priority == 256)?5:0);
	this.weight = calcWeight(node) + bonus;
    }


    public DiGraphElement(int weight){
	node = null;
	this.weight = weight;
    }

    public final DiGraphElement [] getBranches(){
	return branches;
    }
    
    public final DiGraphElement getBranch(int i){
	// A negative index, or branches that were never set, raises the usual array exceptions.
	if(i<branches.length)
	    return branches[i];
	return null;
    }

    public final DiGraphElement getBranch(MolAtom node){
	for(int i = 0; i < branches.length; ++i){
	    if(branches[i].getNode() == node)
		return branches[i];
	}
	return null;
    }
    
    public void setBranches(DiGraphElement [] branches){
	this.branches = branches;
    }
    
    public void setNode(MolAtom node){
	this.node = node;
	weight = calcWeight(node);
    }

    public final MolAtom getNode(){
	return node;
    }

    public final int getWeight(){
	return weight;
    }
    
    public final int getOrder() {
        return order;
    }
    
    public void setOrder(int n) {
        order = n;
    }
    
    /**
     * Carbon-13 gives 60000 + 1300 = 61300; atno 111 counts only its mass.
     */
    static int calcWeight(MolAtom node) {
        int result = 0;
        int atno = node.getAtno();
        if (atno == 111) {
            atno = 0;// atom type 111 has no element weight
        }
        result += 10000 * atno;
        int massno = node.getMassno();
        result += 100 * massno;
        return result;
    }
}
