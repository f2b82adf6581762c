// Default colour vertex shader of the gdx-gltf stand-in (stubs/gdx-gltf), which stands in for
// gdx-gltf because no registry reachable here serves it. Plain lighting inputs for pbr.fs.glsl:
// world position and normal, the shadow-map coordinate, up to 4 bone weights. The prefix comes from
// libGDX DefaultShader.createPrefix, after the optional glslVersion ("#version 150\n#define GLSL3\n").
#ifdef GLSL3
#define attribute in
#define varying out
#endif

attribute vec3 a_position;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;

#ifdef normalFlag
attribute vec3 a_normal;
uniform mat3 u_normalMatrix;
#endif
varying vec3 v_normal;
varying vec3 v_position;

#ifdef colorFlag
attribute vec4 a_color;
varying vec4 v_color;
#endif

#ifdef boneWeight0Flag
attribute vec2 a_boneWeight0;
#endif
#ifdef boneWeight1Flag
attribute vec2 a_boneWeight1;
#endif
#ifdef boneWeight2Flag
attribute vec2 a_boneWeight2;
#endif
#ifdef boneWeight3Flag
attribute vec2 a_boneWeight3;
#endif
#if defined(numBones) && defined(boneWeight0Flag)
#if numBones > 0
#define skinningFlag
uniform mat4 u_bones[numBones];
#endif
#endif

#ifdef shadowMapFlag
uniform mat4 u_shadowMapProjViewTrans;
varying vec3 v_shadowMapUv;
#endif

void main() {
#ifdef skinningFlag
	mat4 skinning = a_boneWeight0.y * u_bones[int(a_boneWeight0.x)];
#ifdef boneWeight1Flag
	skinning += a_boneWeight1.y * u_bones[int(a_boneWeight1.x)];
#endif
#ifdef boneWeight2Flag
	skinning += a_boneWeight2.y * u_bones[int(a_boneWeight2.x)];
#endif
#ifdef boneWeight3Flag
	skinning += a_boneWeight3.y * u_bones[int(a_boneWeight3.x)];
#endif
	mat4 model = u_worldTrans * skinning;
#else
	mat4 model = u_worldTrans;
#endif
	vec4 pos = model * vec4(a_position, 1.0);
	v_position = pos.xyz;
	gl_Position = u_projViewTrans * pos;

#if defined(normalFlag) && defined(skinningFlag)
	v_normal = normalize((model * vec4(a_normal, 0.0)).xyz);
#elif defined(normalFlag)
	v_normal = normalize(u_normalMatrix * a_normal);
#else
	v_normal = vec3(0.0, 1.0, 0.0);
#endif

#ifdef colorFlag
	v_color = a_color;
#endif

#ifdef shadowMapFlag
	vec4 spos = u_shadowMapProjViewTrans * pos;
	v_shadowMapUv = (spos.xyz / spos.w) * 0.5 + 0.5;
	v_shadowMapUv.z = min(v_shadowMapUv.z, 0.998);
#endif
}
