package collision.geom;

import collision.geom.query.CollisionQuery;
import collision.geom.query.CollisionQueryCache;
import collision.geom.query.PolyPolyCollisionQuery;
import collision.geom.query.PolyPolyCollisionQuery.PolyEdgeQuery;
import collision.geom.query.PolyPolyCollisionQuery.PolyFaceQuery;

import common.MathUtils.Mat33;
import common.MathUtils.Vec3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Convex polyhedron collision shape
 * Préconditions:
 * 1- sans trous
 * 2- convexity
 * 3- faces "coplanaires"
 * 4- faces avec au moins 3 sommets
 * 5- enumeration des vertices des faces dans le sens inverse des aiguilles d'une montre
 */
public class Poly extends CollisionShape {

    /** Coordonnees min du parallelepipede englobant. */
    public Vec3 localMin = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    /** Coordonnees max du parallelepipede englobant. */
    public Vec3 localMax = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

    /** Geometrie de sommets. */
    public PolyVertex[] vertices;
    /** Geometrie d'aretes. */
    public PolyEdge[] edges;
    /** Géométrie de faces. */
    public PolyFace[] faces;

    @Override
    public void buildGeometry(int vResolution, Object... geomSpec) {
        super.buildGeometry(vResolution, geomSpec);

        // transform rotates localSurface about the origin and puts the centroid at position. This
        // only matches if the local geometry is centred on the origin, so it is shifted here once
        // when a centroid component lies further than k from zero, on either side.
        final float k = 0.0015f;
        if (Math.abs(centroid.x) > k || Math.abs(centroid.y) > k || Math.abs(centroid.z) > k) {
            System.out.println(ID + " Centering geom ..." + centroid);
            for (Vec3 p : localSurface) {
                p.sub(centroid);
            }
            for (Vec3 p : localVolume) {
                p.sub(centroid);
            }
            for (PolyVertex v : vertices) {
                v.p.sub(centroid);
            }
            centroid.sub(centroid);
        }
    }

    /**
     * Shared by every Poly and cleared at the start of each computeSurface, so it only holds the
     * edges of the shape being built.
     */
    private static final HashMap<String, PolyEdge> edgesDic = new HashMap<>();

    @Override
    protected void computeSurface(Object[] geomSpec, ArrayList<Vec3> localSurface) {
        //Obtention de la géométrie
        ArrayList<Float> vgeom = (ArrayList<Float>) geomSpec[0];
        ArrayList<ArrayList<Integer>> fgeom = (ArrayList<ArrayList<Integer>>) geomSpec[1];
        // vgeom is a flat list of x,y,z triples; fgeom holds, per face, indices into it.
        final int vc = vgeom.size() / 3;
        final int fc = fgeom.size();

        //Init des sommets
        vertices = new PolyVertex[vc];
        //Init des faces
        faces = new PolyFace[fc];

        //Création des sommets Poly + calcul du parallépépide englobant
        for (int i = 0; i < vc; i++) {
            final int index = 3 * i;
            final float vix = vgeom.get(index), viy = vgeom.get(index + 1), viz = vgeom.get(index + 2);
            localSurface.add(new Vec3(vix, viy, viz));
            // localMin and localMax start at opposite extremes, so the first vertex sets both.
            localMin.x = localMin.x > vix ? vix : localMin.x;
            localMin.y = localMin.y > viy ? viy : localMin.y;
            localMin.z = localMin.z > viz ? viz : localMin.z;
            localMax.x = localMax.x < vix ? vix : localMax.x;
            localMax.y = localMax.y < viy ? viy : localMax.y;
            localMax.z = localMax.z < viz ? viz : localMax.z;
            vertices[i] = new PolyVertex(this, i);
            vertices[i].p.set(vix, viy, viz);
        }

        //Création des arêtes
        edgesDic.clear();
        int edgeIndex = 0;
        for (int i = 0; i < fc; i++) {
            final int fvc = fgeom.get(i).size();
            for (int j = 0; j < fvc; j++) {
                PolyVertex v0 = vertices[fgeom.get(i).get(j)];
                // The modulo closes the polygon by pairing the last vertex with the first.
                PolyVertex v1 = vertices[fgeom.get(i).get((j + 1) % fvc)];
                // Sorting the two indices gives both faces that share an edge the same key. A face
                // listing 5 then 2 and another listing 2 then 5 both produce "2-5", so the edge is
                // created only once.
                if (v0.INDEX > v1.INDEX) {
                    PolyVertex aux = v0; v0 = v1; v1 = aux;
                }
                final String key = "" + v0.INDEX + "-" + v1.INDEX;
                if (!edgesDic.containsKey(key)) {
                    PolyEdge e = new PolyEdge(this, edgeIndex);
                    e.v0 = v0;
                    e.v1 = v1;
                    e.updateTangent();
                    edgesDic.put(key, e);
                    edgeIndex++;
                }
            }
        }
        edges = new PolyEdge[edgesDic.size()];
        Set<String> keySet = edgesDic.keySet();
        for (String key : keySet) {
            PolyEdge e = edgesDic.get(key);
            // HashMap iteration order is arbitrary, so each edge is placed by its INDEX. Indices
            // were handed out from 0 upward, so they fill 0..size-1 exactly.
            edges[e.INDEX] = e;
        }

        //Création des faces
        for (int i = 0; i < fc; i++) {
            final int fvc = fgeom.get(i).size();
            faces[i] = new PolyFace(this, i);
            faces[i].vertices = new PolyVertex[fvc];
            faces[i].edges = new PolyEdge[fvc];
            faces[i].adjacent = new PolyFace[fvc];

            for (int j = 0; j < fvc; j++) {
                PolyVertex v0 = vertices[fgeom.get(i).get(j)];
                PolyVertex v1 = vertices[fgeom.get(i).get((j + 1) % fvc)];
                if (v0.INDEX > v1.INDEX) {
                    PolyVertex aux = v0; v0 = v1; v1 = aux;
                }
                final String key = "" + v0.INDEX + "-" + v1.INDEX;
                PolyEdge e = edgesDic.get(key);
                // On a closed surface each edge is reached from exactly two faces: the first one
                // becomes adjacentFace0 and the second adjacentFace1. A third face would overwrite
                // adjacentFace1.
                if (e.adjacentFace0 == null) {
                    e.adjacentFace0 = faces[i];
                } else {
                    e.adjacentFace1 = faces[i];
                }
                faces[i].edges[j] = e;
                // Vertices keep the face's own winding order, not the sorted order used for the
                // key, so edge j runs between vertex j and vertex j+1.
                faces[i].vertices[j] = vertices[fgeom.get(i).get(j)];
            }
            faces[i].updateNormal();
        }

        //Création des listes des faces adjacentes a une face
        for (int i = 0; i < fc; i++) {
            final int fvc = fgeom.get(i).size();
            PolyFace f = faces[i];
            for (int j = 0; j < fvc; j++) {
                PolyFace adjf0 = f.edges[j].adjacentFace0;
                PolyFace adjf1 = f.edges[j].adjacentFace1;
                // Picks whichever of the edge's two faces is not f, which is the neighbour across
                // edge j.
                f.adjacent[j] = f == adjf0 ? adjf1 : adjf0;
            }
        }
    }

    @Override
    protected boolean isPointInside(float x, float y, float z) {
        for (PolyFace f : faces) {
            Vec3.VR[10].x = x;
            Vec3.VR[10].y = y;
            Vec3.VR[10].z = z;
            // A point on a face plane counts as inside; only a strictly positive distance to some
            // face puts it outside.
            if (f.getDistanceToPoint(Vec3.VR[10]) > 0) return false;
        }
        return true;
    }

    @Override
    public Mat33 altInertialTensor(float mass) {
        Mat33 Igeom = new Mat33();

        final float w = localMax.x - localMin.x;
        final float h = localMax.y - localMin.y;
        final float d = localMax.z - localMin.z;

        // 0.083333 is about 1/12, the box inertia of the bounding box. Example: mass 12 and w,h,d
        // = 2,1,1 give diagonal values 2, 5, 5.
        final float k = 0.083333f * mass;
        final float k1 = k * (h * h + d * d);
        final float k2 = k * (w * w + d * d);
        final float k3 = k * (h * h + w * w);

        Igeom.col1.x = k1;
        Igeom.col2.y = k2;
        Igeom.col3.z = k3;

        return Igeom;
    }

    @Override
    public void transform(Vec3 position, Mat33 rotation) {
        //Transformación vértices
        final int vc = localSurface.size();
        for (int i = 0; i < vc; i++) {
            // Vertices are rebuilt from localSurface each time, so the transform is absolute, not
            // cumulative. This relies on vertices[i] and localSurface[i] having been filled by the
            // same loop.
            vertices[i].p.set(localSurface.get(i));
            rotation.mul(vertices[i].p);
            vertices[i].p.add(position);
        }
        //Transformación del centroide
        this.centroid.set(position);
        //Actualización tangentes de las aristas
        for (PolyEdge e : edges) {
            // Tangents and normals are derived from the world-space vertices, so they must be
            // updated after the vertex loop.
            e.updateTangent();
        }
        //Actualización normales de las caras
        for (PolyFace f : faces) {
            f.updateNormal();
        }
    }

    /**
     * Genera una envolvente convexa de revolución en 3d.
     * @param outline
     * @param slices
     * @param vgeom
     * @param fgeom
     */
    public static void lathe(ArrayList<Float> outline, int slices, ArrayList<Float> vgeom, ArrayList<ArrayList<Integer>> fgeom) {
        vgeom.clear();
        fgeom.clear();
        final int ovc = outline.size() / 2;
        ArrayList<ArrayList<Vec3>> outlines = new ArrayList();
        outlines.add(new ArrayList());

        //Inicializa los vértices del outline 0.
        for (int i = 0; i < ovc; i++) {
            final int index = 2 * i;
            Vec3 v = new Vec3(outline.get(index), outline.get(index + 1), 0);
            outlines.get(0).add(v);
            vgeom.add(v.x);
            vgeom.add(v.y);
            vgeom.add(v.z);
        }

        final float dr = (float)(2 * Math.PI / slices);
        final float zero = 0.0001f;

        //Eje de revolución: Y
        final Vec3 initialAxisPoint = Vec3.VR[0];
        initialAxisPoint.set(0, 1, 0);

        //Se generan los outlines rotados
        for (int i = 1; i <= slices; i++) {
            ArrayList<Vec3> nextOutline = new ArrayList();
            final float angle = dr * i;
            Mat33.MR[0].rot(angle, initialAxisPoint);
            for (int j = 0; j < ovc; j++) {
                //Se crean los vértices del siguiente outline rotando los del 0.
                final int index = 2 * j;
                // Points with x at or below zero sit on the Y axis. Rotating them would only
                // duplicate the ring-0 vertex, so the slot is left null.
                if (outline.get(index) <= zero) {
                    nextOutline.add(null);
                } else {
                    Vec3 v = new Vec3(outline.get(index), outline.get(index + 1), 0);
                    Mat33.MR[0].mul(v);
                    nextOutline.add(v);
                    if (i < slices) {
                        vgeom.add(v.x);
                        vgeom.add(v.y);
                        vgeom.add(v.z);
                    }
                }
            }
            outlines.add(nextOutline);
        }

        //Se asignan índices a todos los vértices de todos los outline
        int nMat[][] = new int[slices + 1][ovc];
        int nextName = 0;
        for (int i = 0; i <= slices; i++) {
            // The last ring is a full 2π turn and coincides with ring 0. Its names restart at 0 so
            // the closing faces reuse ring 0's vertices, which were never added to vgeom.
            if(i==slices)nextName=0;
            for (int j = 0; j < ovc; j++) {
                Vec3 v = outlines.get(i).get(j);
                if (v == null) {
                    nMat[i][j] = -1;
                    // Ring 0 gave names to on-axis points, so the closing ring still has to count
                    // them to stay aligned with ring 0.
                    if (i == slices) {
                        nextName++;
                    }
                } else {
                    nMat[i][j] = nextName;
                    nextName++;
                }
            }
        }

        final int lastOutline = slices - 1;
        final int lastName = ovc - 1;
        //Generación de caras.
        for (int i = 0; i < slices; i++) {
            for (int j = 0; j < lastName; j++) {
                ArrayList<Integer> face = new ArrayList();
                // Quad between ring i and ring i+1 across profile points j and j+1: (i,j),
                // (i+1,j), (i+1,j+1), (i,j+1).
                final int v1 = nMat[i][j];
                final int v2 = nMat[i + 1][j];
                final int v3 = nMat[i + 1][j + 1];
                final int v4 = nMat[i][j + 1];
                face.add(v1);
                // When the next ring's vertex lies on the axis, the face drops it and becomes a
                // triangle. The current name is carried forward so later rings still refer to the
                // single axis vertex.
                if (v2 == -1 && i < lastOutline) {
                    nMat[i + 1][j] = nMat[i][j];
                } else if (v2 != -1) {
                    face.add(v2);
                }
                if (v3 == -1 && i < lastOutline) {
                    nMat[i + 1][j + 1] = nMat[i][j + 1];
                } else if (v3 != -1) {
                    face.add(v3);
                }
                face.add(v4);
                fgeom.add(face);
            }
        }

        //Generación de las tapas
        if (outline.get(0) > zero) {
            //Tapa superior
            ArrayList<Integer> face = new ArrayList();
            // The top cap walks the rings backwards and the bottom cap forwards, so the two caps
            // wind in opposite directions.
            for (int i = slices - 1; i >= 0; i--) {
                face.add(nMat[i][0]);
            }
            fgeom.add(face);
        }
        if (outline.get(outline.size()-2) > zero) {
            //Tapa inferior
            ArrayList<Integer> face = new ArrayList();
            for (int i = 0; i < slices; i++) {
                face.add(nMat[i][ovc - 1]);
            }
            fgeom.add(face);
        }
    }

    private static final ArrayList<Float> grp_outline = new ArrayList<>();

    /**
     * Genera la geometría de un poliedro regular en 3d. Se genera por revolución de un polígono regular 2d.
     * @param radius
     * @param sides 3,4,5,6,...
     * @param slices
     * @param vgeom
     * @param fgeom
     */
    public static void genRegularPolyhedron(float radius, int sides, int slices, ArrayList<Float> vgeom, ArrayList<ArrayList<Integer>> fgeom){
        grp_outline.clear();
        final float angle = (float)(2 * Math.PI / sides),
                piDiv2 = (float)(Math.PI / 2),
                zero = 0.0001f;
        for(int i=0; i<sides; i++){
            float x = (float)(radius * Math.cos(piDiv2 - i * angle)),
                  y = (float)(radius * Math.sin(piDiv2 - i * angle));
            // Near-zero coordinates are snapped to exactly 0 so points on the axis fall under
            // lathe's on-axis threshold.
            x = Math.abs(x) <= zero ? 0 : x;
            y = Math.abs(y) <= zero ? 0 : y;
            // Only the half of the polygon with x >= 0 is kept as the lathe profile; the first
            // point with negative x ends it. Example: radius 1, sides 4 gives (0,1), (1,0),
            // (0,-1), then (-1,0) stops the loop.
            if(x>=0){
                grp_outline.add(x); grp_outline.add(y);
            }else{
                break;//Se insertó el último
            }
        }
        lathe(grp_outline, slices, vgeom, fgeom);
    }

    /**
     * Genera la geometría de una caja centrada en el origen (local).
     * @param w Ancho en X
     * @param h Alto en Y.
     * @param d Largo en Z.
     * @param vgeom
     * @param fgeom
     */
    public static void genBox(float w, float h, float d, ArrayList<Float> vgeom, ArrayList<ArrayList<Integer>> fgeom) {
        vgeom.clear();
        fgeom.clear();

        final float midw = w / 2,
                midh = h / 2,
                midd = d / 2;

        vgeom.add(-midw);
        vgeom.add(-midh);
        vgeom.add(-midd);

        vgeom.add(midw);
        vgeom.add(-midh);
        vgeom.add(-midd);

        vgeom.add(midw);
        vgeom.add(midh);
        vgeom.add(-midd);

        vgeom.add(-midw);
        vgeom.add(midh);
        vgeom.add(-midd);

        vgeom.add(-midw);
        vgeom.add(-midh);
        vgeom.add(midd);

        vgeom.add(-midw);
        vgeom.add(midh);
        vgeom.add(midd);

        vgeom.add(midw);
        vgeom.add(midh);
        vgeom.add(midd);

        vgeom.add(midw);
        vgeom.add(-midh);
        vgeom.add(midd);

        int index = 0;

        //Cara 0 (Frontal)
        fgeom.add(new ArrayList());
        // Each of the 12 box edges is listed by exactly two of these faces, in opposite
        // directions. For example, face 0 has 0→1 and face 3 has 1→0.
        fgeom.get(index).add(0);
        fgeom.get(index).add(1);
        fgeom.get(index).add(2);
        fgeom.get(index).add(3);

        //Cara 1 (Posterior)
        index = 1;
        fgeom.add(new ArrayList());
        fgeom.get(index).add(4);
        fgeom.get(index).add(5);
        fgeom.get(index).add(6);
        fgeom.get(index).add(7);

        //Cara 2 (Superior)
        index = 2;
        fgeom.add(new ArrayList());
        fgeom.get(index).add(3);
        fgeom.get(index).add(2);
        fgeom.get(index).add(6);
        fgeom.get(index).add(5);

        //Cara 3 (Inferior)
        index = 3;
        fgeom.add(new ArrayList());
        fgeom.get(index).add(0);
        fgeom.get(index).add(4);
        fgeom.get(index).add(7);
        fgeom.get(index).add(1);

        //Cara 4 (Derecha)
        index = 4;
        fgeom.add(new ArrayList());
        fgeom.get(index).add(0);
        fgeom.get(index).add(3);
        fgeom.get(index).add(5);
        fgeom.get(index).add(4);

        //Cara 5 (Izquierda)
        index = 5;
        fgeom.add(new ArrayList());
        fgeom.get(index).add(1);
        fgeom.get(index).add(7);
        fgeom.get(index).add(6);
        fgeom.get(index).add(2);
    }

    @Override
    public CollisionQuery overlap(CollisionShape shape) {
        CollisionShape a; CollisionShape b;
        // Ordering by ID makes the A/B roles and the cache key the same whichever shape makes the
        // call. IDs 7 and 3 give key "3-7" either way.
        if (this.ID < shape.ID) {
            a = this; b = shape;
        } else {
            a = shape; b = this;
        }
        final String key = a.ID + "-" + b.ID;
        CollisionQuery query = CollisionQueryCache.CACHE.get(key);
        // Only Poly–Poly pairs are handled; any other shape gives null.
        if (shape.getClass().isAssignableFrom(Poly.class)) {
            return overlapPolyPoly((Poly) a, (Poly) b, (PolyPolyCollisionQuery) query, key);
        } else {
            return null;
        }
    }

    /**
     * Test de solapamiento por el Teorema del Eje Separador.
     * Se prueban como ejes separadores las normales de las caras de A, las de B
     * y las combinaciones de aristas de A y B. Si la consulta cacheada indicaba
     * separación y su eje sigue siendo válido, se devuelve sin recalcular.
     *
     * @param a Poly A.
     * @param b Poly B.
     * @param cacheEntry consulta previa (puede ser null).
     * @param cacheEntryKey clave de la consulta en la cache.
     */
    private static PolyPolyCollisionQuery overlapPolyPoly(Poly a, Poly b, PolyPolyCollisionQuery cacheEntry, String cacheEntryKey) {
        PolyPolyCollisionQuery query = cacheEntry;
        if (query != null) {
            //Replays
            if (!query.overlap) {
                // The replay checks run in the same order as the full test below. Only the query
                // that ended that test holds a value from that run; the ones after it may be left
                // over from earlier runs.
                if (query.faceQueryAB.bestSeparatingDistance > 0) {
                    PolyFace f = query.faceQueryAB.bestSeparatingFace;
                    if (b.isValidSeparatingAxis(f)) {
                        return query;
                    }
                } else if (query.faceQueryBA.bestSeparatingDistance > 0) {
                    PolyFace f = query.faceQueryBA.bestSeparatingFace;
                    if (a.isValidSeparatingAxis(f)) {
                        return query;
                    }
                } else if (query.edgeQuery.bestSeparatingDistance > 0) {
                    PolyEdge edgeA = query.edgeQuery.bestSeparatingEdgeA;
                    PolyEdge edgeB = query.edgeQuery.bestSeparatingEdgeB;
                    if (buildMinkowskiFace(edgeA, edgeB)) {
                        float distance = distance(edgeA, edgeB);
                        if (distance > 0) {
                            return query;
                        }
                    }
                }
            }
        } else {
            query = new PolyPolyCollisionQuery();
            // A new query is cached before it is filled, so the next call for this pair can replay
            // it.
            CollisionQueryCache.CACHE.put(cacheEntryKey, query);
        }
        //Test 1) Busqueda del mejor eje separador para testear las caras de A.
        a.queryFaceDirections(b, query.faceQueryAB);
        if (query.faceQueryAB.bestSeparatingDistance > 0) {
            query.overlap = false;
            return query;
        }
        //Test 2) Busqueda del mejor eje separador para testear las caras de B.
        b.queryFaceDirections(a, query.faceQueryBA);
        if (query.faceQueryBA.bestSeparatingDistance > 0) {
            query.overlap = false;
            return query;
        }
        //Test 3) Busqueda del mejor eje separador para testear las combinaciones
        //de las aristas de A y B.
        a.queryEdgeDirections(b, query.edgeQuery);
        if (query.edgeQuery.bestSeparatingDistance > 0) {
            query.overlap = false;
            return query;
        }
        //OVERLAP ES VERDADERO
        query.overlap = true;
        return query;
    }

    private static final Vec3 qfd_normal = new Vec3(0, 0, 0);
    private static final Vec3 qfd_suppVertex = new Vec3(0, 0, 0);

    /**
     * Comprueba si la cara sigue separando este poliedro del de la cara.
     */
    private boolean isValidSeparatingAxis(PolyFace face) {
        qfd_normal.set(face.normal);
        qfd_normal.opposite();
        // This finds the vertex of this poly reaching farthest against the face normal. If even
        // that vertex is in front of the face plane, the whole poly is, and the axis still
        // separates.
        getSupportVertex(qfd_normal, qfd_suppVertex);
        return face.getDistanceToPoint(qfd_suppVertex) > 0;
    }

    /**
     * Busca la cara de este poliedro con mayor distancia de separación respecto a b.
     * @param b
     * @param result
     */
    private void queryFaceDirections(Poly b, PolyFaceQuery result) {
        result.bestSeparatingFace = null;
        result.bestSeparatingDistance = -Float.MAX_VALUE;
        for (PolyFace f : this.faces) {
            qfd_normal.set(f.normal);
            qfd_normal.opposite();
            b.getSupportVertex(qfd_normal, qfd_suppVertex);
            float distance = f.getDistanceToPoint(qfd_suppVertex);
            // The kept value is the largest over faces. It is positive when some face separates
            // the shapes; otherwise it is the shallowest penetration.
            if (distance > result.bestSeparatingDistance) {
                result.bestSeparatingDistance = distance;
                result.bestSeparatingFace = f;
            }
        }
    }

    /**
     * Retorna el vértice de SOPORTE en una dirección: el de mayor proyección sobre ella.
     *
     * @param direction Vector
     * @param result Vector [out]
     */
    private void getSupportVertex(Vec3 direction, Vec3 result) {
        float bestProjection = -Float.MAX_VALUE;
        for (PolyVertex v : vertices) {
            float projection = v.p.dot(direction);
            // A strict comparison keeps the first vertex on ties. With no vertices, result is left
            // unchanged.
            if (projection > bestProjection) {
                bestProjection = projection;
                result.set(v.p);
            }
        }
    }

    /**
     * Busca la combinación de aristas de este poliedro y de b con mayor distancia de separación.
     * @param b
     * @param result
     */
    private void queryEdgeDirections(Poly b, PolyEdgeQuery result) {
        result.bestSeparatingEdgeA = null;
        result.bestSeparatingEdgeB = null;
        result.bestSeparatingDistance = -Float.MAX_VALUE;
        //Iterate over the edges of A
        for (PolyEdge edgeA : edges) {
            //Iterate over the edges of B
            for (PolyEdge edgeB : b.edges) {
                //Build the minkowski face
                if (buildMinkowskiFace(edgeA, edgeB)) {
                    //Calcula la distancia entre las aristas
                    float distance = distance(edgeA, edgeB);
                    if (distance > result.bestSeparatingDistance) {
                        // VR[0] still holds the normal that distance() just left there. It must be
                        // copied now, because the next buildMinkowskiFace call overwrites VR[0].
                        result.bestSeparatingNormal.set(Vec3.VR[0]);
                        result.bestSeparatingDistance = distance;
                        result.bestSeparatingEdgeA = edgeA;
                        result.bestSeparatingEdgeB = edgeB;
                    }
                }
            }
        }
    }

    /**
     * Comprueba si dos aristas forman una cara de la diferencia de Minkowski.
     * <br/>
     * Con las normales de las caras adyacentes a las aristas calcula los escalares
     * (CBA, DBA, ADC, BDC) y comprueba sus signos.
     * @param edgeA
     * @param edgeB
     */
    private static boolean buildMinkowskiFace(PolyEdge edgeA, PolyEdge edgeB) {
        //a, b = normales de las caras adyacentes a la arista de A; c, d = de B (invertidas)
        Vec3.VR[0].set(edgeA.adjacentFace0.normal); //a
        Vec3.VR[1].set(edgeA.adjacentFace1.normal); //b
        Vec3.VR[2].set(edgeB.adjacentFace0.normal);
        Vec3.VR[2].opposite(); //c
        Vec3.VR[3].set(edgeB.adjacentFace1.normal);
        Vec3.VR[3].opposite();//d
        //b x a
        Vec3.VR[4].set(Vec3.VR[1]);
        Vec3.VR[4].cross(Vec3.VR[0]);
        //d x c
        Vec3.VR[5].set(Vec3.VR[3]);
        Vec3.VR[5].cross(Vec3.VR[2]);
        //Calcula los escalares para las relaciones
        float CBA = Vec3.VR[2].dot(Vec3.VR[4]);
        float DBA = Vec3.VR[3].dot(Vec3.VR[4]);
        float ADC = Vec3.VR[0].dot(Vec3.VR[5]);
        float BDC = Vec3.VR[1].dot(Vec3.VR[5]);
        // The four normals are points on the unit sphere: a and b end an arc for edge A, and c and
        // d (B's normals negated) end an arc for edge B. The first two products ask that c and d
        // lie on opposite sides of the plane through a and b, and a and b on opposite sides of the
        // plane through c and d. The third rules out the case where the arcs only cross on the far
        // side of the sphere.
        return CBA * DBA < 0 && ADC * BDC < 0 && CBA * BDC > 0;
    }

    /**
     * Calcula la distancia con signo entre dos aristas a lo largo de su normal común.
     * Deja en Vec3.VR[0] la normal usada.
     *
     * @param edgeA
     * @param edgeB
     * @return
     */
    private static float distance(PolyEdge edgeA, PolyEdge edgeB) {
        Poly polyA = (Poly) edgeA.PARENT;
        //PASO 1) Verificar si las aristas son paralelas, comparando las tangentes.
        final Vec3 tA = edgeA.tangent;
        final Vec3 headA = edgeA.v1.p;
        final Vec3 tB = edgeB.tangent;
        final Vec3 headB = edgeB.v1.p;
        Vec3.VR[0].set(tA);
        Vec3.VR[1].set(tB);
        if (Vec3.VR[0].dot(Vec3.VR[1]) < 0) Vec3.VR[1].opposite();
        // Turning tB to tA's side makes edges in opposite directions count as parallel too. Only
        // exact float equality is caught. -Float.MAX_VALUE ensures the pair never beats the initial
        // best.
        if (Vec3.VR[0].x == Vec3.VR[1].x
                && Vec3.VR[0].y == Vec3.VR[1].y
                && Vec3.VR[0].z == Vec3.VR[1].z) {
            //Aristas paralelas: no definen un eje separador.
            return -Float.MAX_VALUE;
        }
        //PASO 2) Calcular la normal comun de las aristas
        Vec3.VR[0].set(tA);
        Vec3.VR[0].cross(tB);
        Vec3.VR[0].normalize();
        //PASO 2.1) Se asegura que la normal apunte hacia afuera de (A). La relacion es:
        //          Normal * (Vertice1EdgeA - CentroideA) >= 0
        Vec3.VR[1].set(headA);
        Vec3.VR[1].sub(polyA.centroid);
        if (Vec3.VR[0].dot(Vec3.VR[1]) < 0) {
            Vec3.VR[0].opposite();
        }
        //PASO 3) Distancia. La relacion es:
        //        normal * (vertice1EdgeB - vertice1EdgeA)
        Vec3.VR[1].set(headB);
        Vec3.VR[1].sub(headA);
        // Signed gap from A's edge to B's edge along the outward normal. A positive value means
        // separation on this axis.
        return Vec3.VR[0].dot(Vec3.VR[1]);
    }

    @Override
    public CollisionQuery collide(CollisionShape shape) {
        CollisionShape a; CollisionShape b;
        if (this.ID < shape.ID) {
            a = this; b = shape;
        } else {
            a = shape; b = this;
        }
        final String key = a.ID + "-" + b.ID;
        CollisionQuery query = CollisionQueryCache.CACHE.get(key);
        if (shape.getClass().isAssignableFrom(Poly.class)) {
            return collidePolyPoly((Poly) a, (Poly) b, (PolyPolyCollisionQuery) query, key);
        } else {
            return null;
        }
    }

    /**
     * Calcula la colisión entre dos Poly: si hay OVERLAP, elige la cara de referencia
     * (de A o de B), la cara incidente más antiparalela del otro poliedro y genera
     * los puntos de contacto.
     * @param a Poly A.
     * @param b Poly B.
     * @param cacheEntry Query de overlap previa.
     * @param cacheEntryKey Id para el cacheEntry.
     */
    private static PolyPolyCollisionQuery collidePolyPoly(Poly a, Poly b, PolyPolyCollisionQuery cacheEntry, String cacheEntryKey) {
        PolyPolyCollisionQuery query = overlapPolyPoly(a, b, cacheEntry, cacheEntryKey);
        //Si no hay OVERLAP entonces no hay colisión
        if (!query.overlap) {
            query.manifold.clear();
            return query;
        }
        query.flipCNormals = false;
        float dA = query.faceQueryAB.bestSeparatingDistance;
        PolyFace fA = query.faceQueryAB.bestSeparatingFace;
        float dB = query.faceQueryBA.bestSeparatingDistance;
        PolyFace fB = query.faceQueryBA.bestSeparatingFace;
        float dE = query.edgeQuery.bestSeparatingDistance;
        //Las aristas dan el contacto cuando su separación supera claramente a la de las caras
        if (dE * 1.05f > Math.max(dA, dB)) {
            query.minPenetrationDepth = dE;
            findEdgeContactPoints(query);
            //El reference polygon es A
        } else if (dA >= dB * 1.05f) {
            query.referenceFace = fA;
            query.minPenetrationDepth = dA;
            query.incidentFace = b.getMostAntiparallelFace(fA);
            // A null incident face leaves an empty manifold even though overlap is true.
            if (query.incidentFace == null) {
                query.manifold.clear();
                return query;
            }
            findFaceContactPoints(query);
            //El reference polygon es B
        } else {
            query.referenceFace = fB;
            query.minPenetrationDepth = dB;
            query.incidentFace = a.getMostAntiparallelFace(fB);
            // With B as the reference, the contact normal is negated in findFaceContactPoints, so
            // it keeps the same orientation as when A is the reference.
            query.flipCNormals = true;
            if (query.incidentFace == null) {
                query.manifold.clear();
                return query;
            }
            findFaceContactPoints(query);
        }
        return query;
    }

    /**
     * Este método encuentra la cara más antiparalela a la cara dada.
     */
    private PolyFace getMostAntiparallelFace(PolyFace f) {
        if (f == null) return null;
        float min = Float.MAX_VALUE;
        PolyFace bestFace = null;
        for (PolyFace face : faces) {
            if (face == null) return null;
            float dot = face.normal.dot(f.normal);
            // The smallest dot product is the normal pointing most opposite to f.
            if (dot < min) {
                min = dot;
                bestFace = face;
            }
        }
        return bestFace;
    }

    /**
     * Calcula los puntos de contacto recortando la cara incidente contra la cara de
     * referencia y sus caras adyacentes.
     * @param query
     */
    private static void findFaceContactPoints(PolyPolyCollisionQuery query) {
        //Normal de contacto
        Vec3.VR[10].set(query.referenceFace.normal);
        if (query.flipCNormals) {
            Vec3.VR[10].opposite();
        }
        query.manifold.clear();
        //ETAPA 1: Vértices de la cara de referencia proyectados sobre la cara incidente.
        for (PolyVertex v : query.referenceFace.vertices) {
            // castRay leaves the hit point in VR[0]. It is copied into VR[11] before further use
            // of the scratch vectors.
            if (query.incidentFace.castRay(v.p, query.referenceFace.normal, true)) {
                Vec3.VR[11].set(Vec3.VR[0]);
                final float depth = query.referenceFace.getDistanceToPoint(Vec3.VR[11]);
                // Only points on or behind the reference plane count as contacts.
                if (!(depth > 0)) {
                    ContactPoint cp = new ContactPoint();
                    // Contact ids are built from shape ID, feature kind (V, E or F) and index. The
                    // same feature pair gives the same key across stages, so a later put replaces
                    // an entry instead of duplicating it.
                    cp.id = query.referenceFace.PARENT.ID + "V" + v.INDEX + "-" + query.incidentFace.PARENT.ID + "F"
                            + query.incidentFace.INDEX;
                    cp.p.set(Vec3.VR[11]);
                    cp.normal.set(Vec3.VR[10]);
                    cp.depth = depth;
                    query.manifold.put(cp.id, cp);
                }
            }
        }
        //ETAPA 2: Recorte de las aristas de la cara incidente.
        for (PolyEdge e : query.incidentFace.edges) {
            // clip this edge against the reference face's adjacent faces
            Vec3.VR[11].set(e.v0.p);
            Vec3.VR[12].set(e.v1.p);
            String id0 = e.v0.PARENT.ID + "V" + e.v0.INDEX;
            String id1 = e.v1.PARENT.ID + "V" + e.v1.INDEX;
            for (PolyFace f : query.referenceFace.adjacent) {
                //CASO 1) La arista completa esta por fuera del plano de la cara adyacente
                if (f.getDistanceToPoint(Vec3.VR[11]) > 0 && f.getDistanceToPoint(Vec3.VR[12]) > 0) {
                    query.manifold.remove(id0);
                    query.manifold.remove(id1);
                    break;
                    //CASO 2) La arista completa esta por dentro del plano de la cara adyacente
                } else if (f.getDistanceToPoint(Vec3.VR[11]) <= 0 && f.getDistanceToPoint(Vec3.VR[12]) <= 0) {
                    //Profundidad de los vertices respecto a la cara de referencia.
                    float depth0 = query.referenceFace.getDistanceToPoint(Vec3.VR[11]);
                    float depth1 = query.referenceFace.getDistanceToPoint(Vec3.VR[12]);
                    if (!query.manifold.containsKey(id0) && depth0 <= 0) {
                        ContactPoint cp = new ContactPoint();
                        cp.id = id0;
                        cp.p.set(Vec3.VR[11]);
                        cp.normal.set(Vec3.VR[10]);
                        cp.depth = depth0;
                        query.manifold.put(cp.id, cp);
                    }
                    if (!query.manifold.containsKey(id1) && depth1 <= 0) {
                        ContactPoint cp = new ContactPoint();
                        cp.id = id1;
                        cp.p.set(Vec3.VR[12]);
                        cp.normal.set(Vec3.VR[10]);
                        cp.depth = depth1;
                        query.manifold.put(cp.id, cp);
                    }
                    //CASO 3) Vertice0 fuera y vertice1 dentro del plano.
                } else if (f.getDistanceToPoint(Vec3.VR[11]) > 0 && f.getDistanceToPoint(Vec3.VR[12]) <= 0) {
                    query.manifold.remove(id0);
                    //Interseccion de la arista con el plano de la cara.
                    f.castRay(Vec3.VR[11], e.tangent, false);
                    // The clipped point replaces the endpoint, so later side planes test the
                    // shortened segment.
                    Vec3.VR[11].set(Vec3.VR[0]);
                    //Nuevo nombre del punto recortado.
                    id0 = e.PARENT.ID + "E" + e.INDEX + "-" + f.PARENT.ID + "F" + f.INDEX;
                    //Vuelve a calcular las profundidades respecto a la cara de referencia.
                    float depth0 = query.referenceFace.getDistanceToPoint(Vec3.VR[11]);
                    float depth1 = query.referenceFace.getDistanceToPoint(Vec3.VR[12]);
                    if (depth0 <= 0) {
                        ContactPoint cp = new ContactPoint();
                        cp.id = id0;
                        cp.p.set(Vec3.VR[11]);
                        cp.normal.set(Vec3.VR[10]);
                        cp.depth = depth0;
                        query.manifold.put(cp.id, cp);
                    }
                    if (!query.manifold.containsKey(id1) && depth1 <= 0) {
                        ContactPoint cp = new ContactPoint();
                        cp.id = id1;
                        cp.p.set(Vec3.VR[12]);
                        cp.normal.set(Vec3.VR[10]);
                        cp.depth = depth1;
                        query.manifold.put(cp.id, cp);
                    }
                    //CASO 4) Vertice0 dentro y vertice1 fuera del plano.
                } else if (f.getDistanceToPoint(Vec3.VR[11]) <= 0 && f.getDistanceToPoint(Vec3.VR[12]) > 0) {
                    query.manifold.remove(id1);
                    //Interseccion de la arista con el plano de la cara.
                    f.castRay(Vec3.VR[12], e.tangent, false);
                    Vec3.VR[12].set(Vec3.VR[0]);
                    //Nuevo nombre del punto recortado.
                    id1 = e.PARENT.ID + "E" + e.INDEX + "-" + f.PARENT.ID + "F" + f.INDEX;
                    //Vuelve a calcular las profundidades respecto a la cara de referencia.
                    float depth0 = query.referenceFace.getDistanceToPoint(Vec3.VR[11]);
                    float depth1 = query.referenceFace.getDistanceToPoint(Vec3.VR[12]);
                    if (!query.manifold.containsKey(id0) && depth0 <= 0) {
                        ContactPoint cp = new ContactPoint();
                        cp.id = id0;
                        cp.p.set(Vec3.VR[11]);
                        cp.normal.set(Vec3.VR[10]);
                        cp.depth = depth0;
                        query.manifold.put(cp.id, cp);
                    }
                    if (depth1 <= 0) {
                        ContactPoint cp = new ContactPoint();
                        cp.id = id1;
                        cp.p.set(Vec3.VR[12]);
                        cp.normal.set(Vec3.VR[10]);
                        cp.depth = depth1;
                        query.manifold.put(cp.id, cp);
                    }
                }
            }
        }
    }

    /**
     * Calcula el punto de contacto entre las dos aristas de mejor separación.
     * @param query
     */
    private static void findEdgeContactPoints(PolyPolyCollisionQuery query) {
        query.manifold.clear();
        Vec3.VR[0].set(query.edgeQuery.bestSeparatingEdgeA.v0.p); // v0 de la arista A
        Vec3.VR[1].set(query.edgeQuery.bestSeparatingEdgeB.v0.p); // v0 de la arista B
        Vec3.VR[2].set(query.edgeQuery.bestSeparatingEdgeA.tangent);// tangent
        Vec3.VR[3].set(query.edgeQuery.bestSeparatingEdgeB.tangent);// tangent
        Vec3.VR[4].set(Vec3.VR[1]);
        Vec3.VR[4].sub(Vec3.VR[0]);
        float ab = Vec3.VR[2].dot(Vec3.VR[3]);
        float ac = Vec3.VR[2].dot(Vec3.VR[4]);
        float bc = Vec3.VR[3].dot(Vec3.VR[4]);
        float aa = Vec3.VR[2].dot(Vec3.VR[2]); // length squared
        float bb = Vec3.VR[3].dot(Vec3.VR[3]); // length squared
        float k1 = ab * ac - bc * aa;
        float k2 = aa * bb - ab * ab;
        // r is the parameter along edge B's line of the point closest to edge A's line. Example: A
        // along (1,0,0) from the origin, B along (0,1,0) from (1,-2,1): ab=0, ac=1, bc=-2,
        // aa=bb=1, so k1=2, k2=1, r=2, and the point is (1,0,1).
        float r = k1 / k2;
        // closest point
        Vec3.VR[3].mul(r);
        Vec3.VR[1].add(Vec3.VR[3]);
        ContactPoint cp = new ContactPoint();
        cp.id = query.edgeQuery.bestSeparatingEdgeA.PARENT.ID + "E" + query.edgeQuery.bestSeparatingEdgeA.INDEX
                + "-" + query.edgeQuery.bestSeparatingEdgeB.PARENT.ID + "E" + query.edgeQuery.bestSeparatingEdgeB.INDEX;
        cp.p.set(Vec3.VR[1]);
        cp.depth = query.edgeQuery.bestSeparatingDistance;
        cp.normal.set(query.edgeQuery.bestSeparatingNormal);
        query.manifold.put(cp.id, cp);
    }

    @Override
    public String toString() {
        String txt = "Poly{\n";
        txt += "localSurface=\n";
        for (Vec3 v : localSurface) {
            txt += v + "\n";
        }
        txt += "vertices=\n";
        for (PolyVertex v : vertices) {
            txt += v + "\n";
        }
        txt += "edges=\n";
        for (PolyEdge e : edges) {
            txt += e + "\n";
        }
        txt += "faces=\n";
        for (PolyFace f : faces) {
            txt += f + "\n";
        }
        return txt;
    }
}
