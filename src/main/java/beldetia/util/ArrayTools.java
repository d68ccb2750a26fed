/*
 * Static helpers for reusing, growing, filling and searching int, boolean and String arrays.
 * Callers pass an existing buffer and a needed size. They get back the same array when it is
 * already long enough, or a new one, so they must keep the returned reference. The extend methods
 * copy the old contents and add ten spare slots. The init methods return fresh zeroed arrays
 * without copying.
 */
package beldetia.util;


public final class ArrayTools{

    /**
     * Returns a unchanged, old contents included, when it holds at least n elements; otherwise
     * returns a new zeroed array of exactly n.
     */
    public static int[] initArray(int[] a, int n){
        int[] tmp = a;

        if(tmp == null || tmp.length < n){
            tmp = new int[n];
        }

        return tmp;
    }

    /**
     * A 4-element array asked for 6 becomes a 16-element array with its first four values kept; an
     * array that is already long enough is returned as is.
     */
    public static int[] extendArray(int[] a, int n){
        int[] tmp = a;

        if(a == null || a.length < n){
            tmp = new int[n + 10];
            if(null != a){
                System.arraycopy(a, 0, tmp, 0, a.length);
            }
        }
        return tmp;
    }

    public static boolean[] initArray(boolean[] a, int n){
       boolean[] tmp = a;

        if(tmp == null || tmp.length < n){
            tmp = new boolean[n];
        }

        return tmp;
    }

    /**
     * Unlike initArray with a value, this also fills a reused array, so every slot of the result
     * equals value; a new array with value 0 skips the loop because Java already zeroes it.
     */
    public static int[] initArrayAndFill(int[] a, int n, int value){
        int[] tmp = a;

        if(tmp == null || tmp.length < n){
            tmp = new int[n];

            if(value == 0){
                return tmp;
            }
        }

        fillArray(tmp, value);

        return tmp;
    }

    /**
     * Only a newly allocated array is filled; a reused array keeps its previous contents.
     */
    public static int[] initArray(int[] a, int n, int value){
        int[] tmp = a;

        if(tmp == null || tmp.length < n){
            tmp = new int[n];

            if(value == 0){
                return tmp;
            }

            fillArray(tmp, value);
        }

        return tmp;
    }

    public static void fillArray(int[] a, int val){

        if(a == null){
            return;
        }

        for(int i = 0; i < a.length; i++){
            a[i] = val;
        }
    }

    /**
     * Scans the whole array linearly; a null array throws NullPointerException.
     */
    public static boolean foundInArray(int[] a, int v){
        return indexInArray(a, a.length, v) != -1;
    }

    public static int indexInArray(int[] a, int v){
        return indexInArray(a, a.length, v);
    }

    public static int indexInArray(String[] a, String str){
        return indexInArray(a, a.length, str);
    }

    /**
     * nn bounds the scan and must not exceed a.length, otherwise the loop reads past the end.
     */
    public static int indexInArray(int[] a, int nn, int v){
        for(int i = 0; i < nn; i++){
            if(a[i] == v){
                return i;
            }
        }

        return -1;
    }

    /**
     * The scan stops at nn or a.length, whichever is smaller; a null element throws
     * NullPointerException because equals is called on it.
     */
    public static int indexInArray(String[] a, int nn, String str){
        for(int i = 0; i < a.length && i < nn; i++){
            if(a[i].equals(str)){
                return i;
            }
        }

        return -1;
    }

    public static String[] extendArray(String[] a, int n){
        String[] tmp = a;

        if(a == null || a.length < n){
            tmp = new String[n + 10];
            if(null != a){
                System.arraycopy(a, 0, tmp, 0, a.length);
            }
        }

        return tmp;
    }

    public static int[][] extendArray(int[][] a, int n){
        int[][] tmp = a;

        if(a == null || a.length < n){
            tmp = new int[n + 10][];

            if(null != a){
                System.arraycopy(a, 0, tmp, 0, a.length);
            }
        }

        return tmp;
    }

    /**
     * Always allocates, even for null input, returning a copy one slot longer whose last slot is
     * zero.
     */
    public static int[] extendArrayWithOne(int[] a){
        int n = a == null ? 0 : a.length;
        int[] tmp = new int[n + 1];

        if(null != a){
            System.arraycopy(a, 0, tmp, 0, n);
        }

        return tmp;
    }

    /**
     * Searches the inclusive range start..end of an ascending array and returns -(insertion point
     * + 1) on a miss; looking for 5 in {1,3,7} over 0..2 ends with start 2 and returns -3.
     */
    public static int binarySearch(int[] a, int value, int start, int end){
        while(start <= end){
            int middle = (start + end) >> 1;
            int middleVal = a[middle];

            if(middleVal < value){
                start = middle + 1;
            }else if(middleVal > value){
                end = middle - 1;
            }else{
                return middle;
            }
        }

        return -(start + 1);
    }

    /**
     * Like initArrayAndFill: a reused array is also filled, and a new array skips filling when
     * value is false.
     */
    public static boolean[] initBooleanArrayAndFill(boolean[] a, int n, boolean value){
        boolean[] tmp = a;

        if(tmp == null || tmp.length < n){
            tmp = new boolean[n];

            if(!value){
                return tmp;
            }
        }

        fillBooleanArray(tmp, value);

        return tmp;
    }

    public static void fillBooleanArray(boolean[] a, boolean val){

        if(a == null){
            return;
        }

        for(int i = 0; i < a.length; i++){
            a[i] = val;
        }

    }

}
