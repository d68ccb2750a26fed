package beldetia.calculations;

public class pKa extends Charge  
{
    private int[] sphere;
    protected int[][] pkaAcidType=null;
    protected int[][] pkaBasicType=null;
    protected int[] hbtAIndex=null;
    private int[] inf=null;
    private int[] hCount;
    protected int[][] HBT=null;
    private int[] dist=null;
    private int sphereSize; 
    private int logPHBondCounter = 0; 



    private void setAnilinParaEffect(int atom, int ring, int loopi){
	
        // secord is 3 - loopi, so loopi 1, 2, 3 gives 2, 1, 0; only these three values reach a
        // branch for type 1300 groups.
        int secord=3-loopi;
        int index = findSmallestAraRing(ring);
        double increment=0;
        int fidB=0;
        int d=5;
        // sphere, sphereSize and dist are read right after this call, so it has to run before the
        // loop.
        getAtomDistances(atom, d);
        for(int i=0; i<sphereSize; i++){
            int dtcharge=sphere[i];
            if(dist[dtcharge]==3||dist[dtcharge]==5||dist[dtcharge]==4){
                int flag=0;
                int typeCheck=carboxy[dtcharge];
                if(typeCheck==1300||typeCheck==400||typeCheck==900||typeCheck==1000||typeCheck==1100){
                    // only groups attached to the same aromatic ring count
                    for(int j=0; flag==0&&j<cHtab[dtcharge].length; j++){
                        if(isArA(cHtab[dtcharge][j])&&findSmallestAraRing(cHtab[dtcharge][j])==index)flag=1;
                    }

                }
                if (typeCheck==1300&&flag!=0){
                    if(secord==2){
                        if(dist[dtcharge]==5) increment+=-0.7;
                        else if(dist[dtcharge]==3){
                            // fidB counts type 1300 groups at distance 3, so the first and later
                            // ones get different increments; with secord 2 and two such groups the
                            // sum is -0.7 + -2.2 = -2.9.
                            fidB++;
                            if(fidB==1) increment+=-0.7;
                            else increment+=-2.2;
                        }
                    }else if(secord==1){
                        if(dist[dtcharge]==5) increment+=-2.2; 
                        else if(dist[dtcharge]==3){
                            fidB++;
                            if(fidB==1) increment+=-1.8;
                            else increment+=2.0;
                        }
                    }else if(secord==0){ 
                        if(dist[dtcharge]==5) increment+=-1.5; 
                        else if(dist[dtcharge]==3){
                            fidB++;
                            if(fidB==1) increment+=2.0;  
                            else increment+=2.0;
                        }
                    }
                } else if (typeCheck==400&&flag!=0){
                    if(dist[dtcharge]==5) increment+=-1.5;
                    else if(dist[dtcharge]==4) increment+=-0.5;
                } else if (typeCheck==900&&flag!=0){
                    if(dist[dtcharge]==5) increment+=0.75;
                } else if (typeCheck==1000&&flag!=0){
                    if(dist[dtcharge]==5) increment+=0.45; 
                } else if (typeCheck==1100&&flag!=0){
                    if(dist[dtcharge]==5) increment+=0.15; 

                }
            } else if(dist[dtcharge]==4&&isNitrogen(dtcharge)){
                // Distance 4 nitrogens of basic type 1000 or 5 are counted in HBT column 23 and do
                // not change the increment.
                if(pkaBasicType[dtcharge][0]==1000||pkaBasicType[dtcharge][0]==5) HBT[hbtAIndex[atom]][23]++;
            }


        }
        // cyanoInc is added to, not reset, so a second call for the same atom doubles the
        // correction.
        cyanoInc[atom]+=increment;
    }


    private void setDecreasedHyperConj(int atom){
        int[] Lring;
        int[] ring=new int[]{-1,-1,-1,-1};
        Lring=findLargestRing(atom);
        int flagRIN=0;
        int dta=0;
        int Ox=0;
        int CR2=600;
        if(Lring[2]>=2){
            int index=Lring[0];
            for (int j=0; j<aAtoms[index].length; j++){
                int dto = aAtoms[index][j];
                for(int k=0; k<cHtab[dto].length; k++){ //neighbor atoms
                    int nextA= cHtab[dto][k];
                    // Neighbor indices of MOLATOMS or above are skipped before any per-atom array
                    // is indexed.
                    if(nextA<MOLATOMS){
                        if(hconj[nextA]==1){
                            // Each ring atom subtracts 0.4 per hconj neighbor, so a neighbor
                            // shared by two ring atoms counts twice.
                            cyanoInc[atom]+=-0.4;
                        }else if(pkaBasicType[nextA][0]==1&&isOrthoNH2(dto, nextA)) Ox++;
                    }
                }
            }
            // The extra -2.2 needs Lring[2] to be exactly 2 and more than two ortho nitrogen
            // pairs.
            if(Ox>2&&Lring[2]==2)	cyanoInc[atom]+=-2.2;  
        }else if(Lring[2]==1){
            int index=Lring[0];
            for (int j=0; j<aAtoms[index].length; j++){
                int dto = aAtoms[index][j];
                for(int k=0; k<cHtab[dto].length; k++){ //neighbor atoms
                    int nextA= cHtab[dto][k];
                    if(nextA<MOLATOMS&&hconj[nextA]==1){
                        if(dist[nextA]==2||dist[nextA]==4) cyanoInc[atom]+=-0.32;
                        else if(dist[nextA]==3) cyanoInc[atom]+=0.21;
                    }
                }
            }
        }
        if(pkaBasicType[atom][1]==122||pkaBasicType[atom][0]==CR2){
            if(Lring[2]>=1){
                int index=Lring[0];
                // dist is recomputed from atom here; the Lring[2]==1 branch above reads dist as it
                // was left by an earlier call.
                getAtomDistances(atom, 3);
                for (int j=0; j<aAtoms[index].length; j++){
                    int dto = aAtoms[index][j];
                    for(int k=0; k<cHtab[dto].length; k++){ //neighbor atoms
                        int nextA= cHtab[dto][k];
                        if(nextA<MOLATOMS&&dist[nextA]==3){
                            for(int m=0; m<MOLATOMS; m++){
                                // Every atom is scanned for each ring neighbor at distance 3; dta
                                // only has to become nonzero.
                                if(pkaBasicType[m][0]==1&&pkaBasicType[m][4]==nextA&&findLargestRing(nextA)[0]!=index) dta++; 
                            }
                        }
                    }
                }
            }
        }
        // Any nonzero dta gives one fixed -1.4, so the count itself does not scale the correction.
        if(dta!=0) cyanoInc[atom]+=-1.4;
    } 

    /**
     * True when nextA has a nitrogen neighbor in the molecule other than exclude; the caller
     * passes the ring atom first.
     */
    private boolean isOrthoNH2 (int nextA, int exclude ) {
        for(int k=0; k<cHtab[nextA].length; k++){
            int nextB= cHtab[nextA][k];
            if(nextB<MOLATOMS&&isNitrogen(nextB)&&nextB!=exclude)return true;
        }
        return false;
    }

    /**
     * Types 1 and 100 give -3.5, 11 and 101 give -4.5, other types add nothing; each qualifying
     * neighbor adds again.
     */
    private void setCHAcidCorrection(int atom){
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA= cHtab[atom][k];
            if(nextA<MOLATOMS&&pkaAcidType[nextA][5]==4){
                switch(pkaAcidType[nextA][0]){
                case 1:
                    cyanoInc[atom]+=-3.5;
                    break;
                case 11:
                    cyanoInc[atom]+=-4.5;
                    break;
                case 100:
                    cyanoInc[atom]+=-3.5;
                    break;
                case 101:
                    cyanoInc[atom]+=-4.5;
                    break;
                }
            }
        }
    }

    /**
     * Looks two bonds out from the atom in pkaAcidType[atom][1], skipping atom itself;
     * logPHBondCounter is a field that is not reset here, and an atom reached along two paths
     * counts twice.
     */
    private void setCarboAmidHBond(int atom){
        int dtcharge=pkaAcidType[atom][1];
        for(int k=0; k<cHtab[dtcharge].length; k++){
	    
            int nextA= cHtab[dtcharge][k];
            if(nextA!=atom){
                for(int m=0; m<cHtab[nextA].length; m++){
                    int nextB= cHtab[nextA][m];
                    if(nextB<MOLATOMS){
                        String smiley = getSymbol(nextB);
		    
                        if(carboxy[nextB]==200||carboxy[nextB]==300||
                           carboxy[nextB]==1||carboxy[nextB]==2) logPHBondCounter++;
                        else if( smiley.equals("F") || smiley.equals("Cl") || smiley.equals("Br")|| smiley.equals("I")
                                 ||hconj[nextB]==1) logPHBondCounter--;
	    		
                    }
                }
            }
        }
    }


    /**
     * Pairs atom with each other atom of acid type 8 whose [4] atom is bonded to atom's [4] atom;
     * with several matches the last one stays in atom's column 28. The result is false in every
     * case.
     */
    private boolean setabCOOH(int atom){
        int n1=pkaAcidType[atom][4];
        for(int i=0; i<MOLATOMS; i++){
            if(i!=atom&&pkaAcidType[i][5]==1&&pkaAcidType[i][0]==8&&
               isNeighbouring(n1, pkaAcidType[i][4])){
                HBT[hbtAIndex[i]][28]=atom;
                HBT[hbtAIndex[atom]][28]=i;
            }	
        }
        return false;
    }

    private boolean isNeighbouring(int source, int atom ){
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA=cHtab[atom][k];
            if(nextA<MOLATOMS&&nextA==source)return true;
        }
        return false;
    }

    private void setDiphosphinCorrection(int atom){
        for (int i=0; i<sphereSize; i++){
            int a = sphere[i];
            if(pkaAcidType[a][0]==10&&dist[a]==4){
                int neighb=pkaAcidType[a][8];
                // A pair is written only while both rows still hold -1 in column 24, so each atom
                // gets at most one partner and the first match in sphere order wins.
                if (inf[neighb]==-1&&HBT[hbtAIndex[a]][24]==-1&&HBT[hbtAIndex[atom]][24]==-1){
                    HBT[hbtAIndex[atom]][24]=a;
                    HBT[hbtAIndex[a]][24]=atom;
                }
            }
        } 
    }

    /**
     * Returns true at the first other atom that shares [4] with atom but has a different [8].
     */
    private boolean setMalonCorrection(int atom){
        int n1=pkaAcidType[atom][4];
        int n2= pkaAcidType[atom][8];	
        for(int i=0; i<MOLATOMS; i++){
            if(i!=atom){
                if(pkaAcidType[i][4]==n1&&pkaAcidType[i][8]!=n2){
                    // Column 24 receives the flag 1 here, while setDiphosphinCorrection stores an
                    // atom index in the same column.
                    HBT[hbtAIndex[atom]][24]=1;
                    return true;
                }
            } 
        }
        return false;
    }

    private void setAminCN(int atom){ 
        String s1;
        int a;
        double increment=0;
        int[] dtindex={0,0};
        int alko=0;
        int phen=0;
        int fida=0;
        int flor=0;
        int Cl=0;
        int satur=0;
        // each group is taken into account only once
        boolean[] check=new boolean[MOLATOMS];
        for(int i=0; i<MOLATOMS; i++) check[i]=false;
        for (int i=0; i<sphereSize; i++){

            a = sphere[i];
            if(carboxy[a]==400){
                s1=getSymbol(a); 
                if(s1.equals("C")){
                    if(dist[a]==2) {
                        if(pkaBasicType[atom][3]==3) increment+=1.0; 
                    }else if(dist[a]==3) increment+=-1.55;
                    else if(dist[a]==4) increment+=-0.7;
                }
            }else if(carboxy[a]==2||carboxy[a]==600||carboxy[a]==700){
                if(!check[groupIndex[a]]){
                    dtindex=this.findClosestGroupDist(a);
                    if(dtindex[0]==2){
                        if(dtindex[1]==12||dtindex[1]==14){
                            if(pkaBasicType[atom][3]==3) increment+=1.2;
                            // check is set only when a group matched, so a group that did not
                            // match can be tested again through another of its atoms.
                            check[groupIndex[a]]=true;
                        }
                    }else if(dtindex[0]==4){
                        if(dtindex[1]==12){
                            if((pkaBasicType[atom][3]==3||pkaBasicType[atom][3]==2)&&isREster(a)) increment-=0.7;
                            check[groupIndex[a]]=true;
                        }
                    }else if(dtindex[0]==3&&dtindex[1]==12){
                        if(pkaBasicType[atom][3]==1) increment-=0.7;
                        check[groupIndex[a]]=true;
                    }
                }
            }else if(carboxy[a]==200||carboxy[a]==500){
                if(!check[groupIndex[a]]){
                    dtindex=this.findClosestGroupDist(a);
                    if(dtindex[0]>=2&&dtindex[0]<=4){
                        if(dtindex[1]==12){
                            if(pkaBasicType[atom][3]==3){
                                if(dtindex[0]==3) increment+=0.0;
                                else if(dtindex[0]==2) increment+=0.5; 
                                else increment+=-0.2;
                                check[groupIndex[a]]=true;
                            }else if(pkaBasicType[atom][3]==2){
                                if(dtindex[0]==3) increment+=-0.4; 
                                else if(dtindex[0]==2) increment+=1.64;
                                else increment+=-0.2;
                                check[groupIndex[a]]=true;
                            }else if(pkaBasicType[atom][3]==1&&groupProperty[a]==410){
                                if(dtindex[0]==2) increment+=-1.2;
                                else if(dtindex[0]==3) increment+=-0.5;
                                else increment+=-0.1;
                                check[groupIndex[a]]=true;
                            }
                        }else if(dtindex[1]==14){
                            if(pkaBasicType[atom][3]==3){
                                if(dtindex[0]==3) increment+=-0.4; 
                                else if(dtindex[0]==2) increment+=0.3;
                                else increment+=-0.2;
                                check[groupIndex[a]]=true; 
                            }else if(pkaBasicType[atom][3]==2){
                                if(dtindex[0]==3) increment+=-0.4;
                                else if(dtindex[0]==2) increment+=0.95;
                                else increment+=-0.2;
                                check[groupIndex[a]]=true;
                            }
                        }
                    }
                }
            }else if(carboxy[a]==300){
                if(dist[a]==3&&(pkaBasicType[atom][3]==3||pkaBasicType[atom][3]==2))	{
                    increment-=0.2;
                }
            }else if(carboxy[a]==900){
                if(dist[a]==2){
                    s1=getSymbol(a);
                    if(s1.equals("O")){
                        if(pkaBasicType[atom][3]==1){
                            increment+=3.0;
                        }else if(pkaBasicType[atom][3]==2){
                            int type = pkaBasicType[atom][1];
                            if(type!=20&&type!=25) increment+=3.9;
                            else increment+=1.2;
                        }else if(pkaBasicType[atom][3]==3){
                            int type = pkaBasicType[atom][1];
                            if(type!=20&&type!=25) increment+=3.9;
                            else increment+=1.2;
                        }
                    }
                }else if(dist[a]==3){ 
                    s1=getSymbol(a);
                    if(s1.equals("O")){
                        if(pkaBasicType[atom][3]==1) increment+=0.4;
                        else if(pkaBasicType[atom][3]==2) increment+=0.5;
                        else if(pkaBasicType[atom][3]==3) increment+=0.8;
                    }
                }
            }else if(carboxy[a]==1000){
                if(dist[a]==2){
                    s1=getSymbol(a);
                    if(s1.equals("O")) increment+=3.0;
                }else if(dist[a]==3){ 
                    s1=getSymbol(a);
                    if(s1.equals("O")){
                        if(pkaBasicType[atom][3]==1) increment+=0.2;
                        else if(pkaBasicType[atom][3]==2) increment+=0.4;
                        else if(pkaBasicType[atom][3]==3) {	
                            if(isInRing[a]){ 
                                increment+=0.2;
                            }else increment+=0.5;
                        }
                    }
                }
            }else if(carboxy[a]==1){
                s1=getSymbol(a);
                if(s1.equals("O")){
                    if(dist[a]==4){
                        if(pkaBasicType[atom][3]==3) increment-=0.7;
                        else if(pkaBasicType[atom][3]==1) increment-=0.4;
                        else if(pkaBasicType[atom][3]==2) increment-=0.3; 
                    }else if(dist[a]>3){
                        if(pkaBasicType[atom][3]==3) increment-=0.7;
                        else if(pkaBasicType[atom][3]==1) increment-=0.2;
                        else if(pkaBasicType[atom][3]==2) increment-=0.1; 
                    }else if(dist[a]==3){
                        if(pkaBasicType[atom][3]==1) increment+=-0.3;
                        else if(pkaBasicType[atom][3]==2) increment+=0.7;
                        else if(pkaBasicType[atom][3]==3) increment+=0.5;
                    }
                }
            }else if(carboxy[a]==1400){
                if(dist[a]==3){
                    if(pkaBasicType[atom][3]==1){
                        s1=getSymbol(a);
                        if(s1.equals("Br")||s1.equals("I")){ 
                            cyanoInc[atom]+=-0.5;
                        }else if(s1.equals("Cl")) Cl++;
                        else if(s1.equals("F")) flor++;
                    }else if(pkaBasicType[atom][3]==3){
                        s1=getSymbol(a);
                        if(s1.equals("Br")||s1.equals("I")){ 
                            cyanoInc[atom]+=-0.3;
                        }else if(s1.equals("Cl")) Cl++;
                        else if(s1.equals("F")) flor++;
                    }	
                }else if(dist[a]==4){ 
                    if(pkaBasicType[atom][3]==1){
                        if(isArAConnectHalogen(a))increment+=0.28;  
                    }else if(pkaBasicType[atom][3]==2){
                        if(isArAConnectHalogen(a))increment+=0.62;  
                    }else if(pkaBasicType[atom][3]==3){
                        if(isArAConnectHalogen(a))increment+=1.02; 
                    }
                }
            }else if(isArA(a)){
                // distance of the nearest aromatic atoms, used after the loop
                if(dist[a]==3){
                    fida=1;
                }else if(dist[a]==4){
                    phen=1;
                }else if(dist[a]==2) alko=1;
            }else if(sigmaAtomType[a]==3){
                if(carboxy[a]==-1){
                    if(dist[a]==2){
                        // satur counts earlier atoms of sigmaAtomType 3 and carboxy -1 in sphere
                        // order; the third such atom at distance 2 with pkaBasicType[atom][3]==3
                        // adds 0.8*(1+0.3*2) = 1.28.
                        if(pkaBasicType[atom][3]==3) increment+=0.8*(1.0+0.3*satur);  
                        else if(pkaBasicType[atom][3]==2) increment+=0.8*(1.0+0.5*satur);
                        else if(pkaBasicType[atom][3]==1) increment+=0.35*(1.0+0.5*satur); 
                    }
                    satur++;
                }
            }else if(dist[a]==4){
                if(pkaBasicType[a][0]==1000||pkaBasicType[a][0]==5||pkaBasicType[a][0]==2000){
                    HBT[hbtAIndex[atom]][23]++;  
                }
            }else if(dist[a]==3&&(pkaBasicType[a][0]==1000||pkaBasicType[a][0]==2000)){
                if(pkaBasicType[atom][3]==3) HBT[hbtAIndex[atom]][27]++;
            }
        }
        // Fluorines count only above two, so three give -0.9; two chlorines give -0.8.
        if(flor>2) cyanoInc[atom]+=-flor*0.3;
        if(Cl>=2){ 
            cyanoInc[atom]+=-Cl*0.4;

        }
        if(pkaBasicType[atom][0]==1000||pkaBasicType[atom][0]==2000) {
            // The order of this else-if chain decides which effect applies: isStrained first, then
            // isAlphaAmineAcid, then the nearest aromatic distance 2, 3, 4; the isStrained and
            // alko cases add nothing.
            if(this.isStrained(atom));
            else if (isAlphaAmineAcid()) increment+=0.15;
            else if (alko!=0);	
            else if (fida!=0){
                if(pkaBasicType[atom][3]==3) increment+=-0.5;
                else if(pkaBasicType[atom][3]==2) increment+=-0.4;
                else if(pkaBasicType[atom][3]==1) increment+=-0.25;
            }else if(phen!=0){ 
                if(pkaBasicType[atom][3]==3) increment+=-0.25;
            }
        }
	    
        cyanoInc[atom]+=increment;
    }

    /**
     * Only the first entry of cHtab[nextA] is examined.
     */
    private boolean isArAConnectHalogen(int nextA){
        if(isArA(cHtab[nextA][0])) return true;
        return false;
    }

    /**
     * result[0] starts at dist[atom] and is replaced by any same-group non-oxygen neighbor no
     * farther away; result[1] is 12 for carbon, 14 for nitrogen, else 0, and later matching
     * neighbors overwrite earlier ones.
     */
    private int[] findClosestGroupDist(int atom){
        int[] result={0,0};
        result[0]=dist[atom];
        if(getSymbol(atom).equals("C")) result[1]=12; 
        else if(isNitrogen(atom)) result[1]=14; 
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA=cHtab[atom][k];
            String sla=getSymbol(nextA);
            if(nextA<MOLATOMS&&!sla.equals("O")&&groupIndex[nextA]==groupIndex[atom]&&dist[nextA]<=dist[atom]){
                result[0]=dist[nextA]; 
                if(getSymbol(nextA).equals("C")) result[1]=12; 
                else if(isNitrogen(nextA)) result[1]=14;
            }   	
        }
        return result;
    }

    /**
     * False as soon as a neighbor has exactly two neighbors, carboxy 2 and distance 3.
     */
    private boolean isREster(int nextA){
        for(int k=0; k<cHtab[nextA].length; k++){
            int nextB=cHtab[nextA][k];
            if(nextB<MOLATOMS&&cHtab[nextB].length==2&&carboxy[nextB]==2&&
               dist[nextB]==3) return false;
        }
        return true;
    }


    /**
     * Visits atoms two bonds from ring, reached through neighbors of ring other than atom.
     */
    private void setAnilinOrthoEffect(int atom, int ring, boolean harom){ 
        int pKaS=pkaBasicType[atom][3]; 
        for(int k=0; k<cHtab[ring].length; k++){
            int nextA=cHtab[ring][k];
            if(nextA!=atom){
                for(int m=0; m<cHtab[nextA].length; m++){
                    int nextB= cHtab[nextA][m];
                    if(nextB<MOLATOMS&&nextB!=ring){
                        if(pkaBasicType[nextB][0]==1){
                            // The pairing is written in both rows of column 12; with several
                            // matches the last one wins.
                            HBT[hbtAIndex[atom]][12]=nextB;
                            HBT[hbtAIndex[nextB]][12]=atom;
                        }else if(pkaAcidType[nextB][0]==0){
                            cyanoInc[atom]+=0.85;
                        }else if(!getSymbol(nextB).equals("S")){
                            if(carboxy[nextB]==1000||carboxy[nextB]==900){
                                HBT[hbtAIndex[atom]][13]=nextB;
                            }	
                        }
                        // Runs for every visited atom regardless of which branch above was taken.
                        if(!isArA(nextB)){
                            if(getSymbol(nextB).equals("C")&&cHtab[nextB].length==4)HBT[hbtAIndex[atom]][22]++;
                            collectlogPHBond(nextB, atom);
                        }
                    }
                }
            }
        }
    }	

    /**
     * hCount is added to without a reset, so a second call doubles the count.
     */
    private void setAminHCount(int atom){
        for(int k=0; k<cHtab[atom].length; k++){
            int nextA=cHtab[atom][k];
            if(getSymbol(nextA).equals("H")) hCount[atom]++;
        }
    }

}
