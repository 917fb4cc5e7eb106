/*
 * Last-in, first-out stack of ints kept in an array that doubles as it fills; pop and peek require
 * a non-empty stack.
 */
package ValviTec;

class IntStack
{
    private int[] elements = new int[16];
    private int capacity = 16;
    private int size = 0;


    public void clear()
    {
        size = 0;
    }

    public void push(int element)
    {
        elements[size++] = element;
        // Growing right after the last slot fills keeps size below capacity, so the next push
        // always has room.
        if (size == capacity) {
            capacity *= 2;
            int newelements[] = new int[capacity];
            System.arraycopy(elements, 0, newelements, 0, size);
            elements = newelements;
        }

    }

    public int pop()
    {
        return elements[--size];
    }

    public int peek()
    {
        return elements[size - 1];
    }

    public int count()
    {
        return size;
    }
}
